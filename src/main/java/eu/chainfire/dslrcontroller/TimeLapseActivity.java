/*
 * Lets the user set up a time-lapse and runs it through a new CaptureActivity sequence. The
 * settings are the interval in milliseconds, the shot count, the auto-focus mode, and a single or
 * HDR/AEB shot type. onCreate reads interval, shots and AF mode from preferences, and reads HDR
 * settings, bulb time and a return intent from the launch extras. The views are looked up only in
 * onCameraReady, so refreshLabels and onPlusMinusClick depend on the camera having become ready
 * first. Each plus/minus click saves and redraws, and review relaunches this activity with its HDR
 * state through createRestoreIntent.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.CommandResult;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PTPEventListener;

public class TimeLapseActivity extends PTPActivity implements PTPEventListener {
    /**
     * Created with the activity, so it posts to the thread that built it; it is passed to preview,
     * live view and the capture sequence for their callbacks.
     */
    Handler handler = new Handler();
    
    /**
     * Intent to start when leaving, taken from the "restoreactivity" extra; it is null when none
     * was given, and leaving then only finishes.
     */
    private Intent restoreIntent = null;
    
    private TextView tlText = null;
    
    private ImageView minusInterval4 = null;
    private ImageView minusInterval3 = null;
    private ImageView minusInterval2 = null;
    private ImageView minusInterval = null;
    private TextView intervalText = null;
    private ImageView plusInterval = null;
    private ImageView plusInterval2 = null;
    private ImageView plusInterval3 = null;
    private ImageView plusInterval4 = null;
    private ImageView minusShots3 = null;
    private ImageView minusShots2 = null;
    private ImageView minusShots = null;
    private TextView shotsText = null;
    private ImageView plusShots = null;
    private ImageView plusShots2 = null;
    private ImageView plusShots3 = null;
    private ImageView minusAf = null;
    private TextView afText = null;
    private ImageView plusAf = null;
    private TextView singleTypeText = null;
    private TextView textType = null;
    private TextView hdrTypeText = null;
    
    /**
     * Milliseconds; onPlusMinusClick keeps it at 100 or more.
     */
    private int interval = 2000;
    private int shots = 100;
    private int shotType = 0;
    /**
     * Index into the labels 0 to 4 used by refreshLabels and the HDR mode dialog.
     */
    private int hdrMode = 4;
    int hdrCenter = 0;
    int hdrStep = 6;
    int hdrShots = 5;
    private int afMode = 0; // 0 = none, 1 = first shot, 2 = all shots
    int bulbMs = 0;
    boolean silentShooting = false;

    private CaptureActivity tlController = null;
    
    private SharedPreferences prefs = null;
    
    /**
     * Receives property changes and stop requests from the back key, plus progress when the
     * time-lapse uses single shots.
     */
    public TimeLapseCallback listener = new TimeLapseView(this);
    
    /**
     * Same launch intent plus "hdrbulbms", which onCreate reads whether or not the intent is a
     * restore intent.
     */
    public static Intent createWithBulbMs(int bulbms, Intent restoreActivity) {
        Intent launch = createLaunchIntent(restoreActivity);
        launch.putExtra("hdrbulbms", bulbms);
        return launch;
    }
    
    /**
     * Builds an explicit intent to this activity with no transition animation. A null
     * restoreActivity is stored as a null extra; onCreate then still finds the key and leaves
     * restoreIntent null.
     */
    public static Intent createLaunchIntent(Intent restoreActivity) {
        Intent launch = new Intent();
        launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        launch.setAction(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.TimeLapseActivity"));
        launch.putExtra("showcopyright", false);
        launch.putExtra("restoreactivity", restoreActivity);
        return launch;
    }
    
    /**
     * The number is written into a numeric field and fully selected, so typing replaces it. OK
     * hands the field and the callback to TimeInputDialogListener, and Cancel closes with no
     * action. Touches outside the dialog don't dismiss it.
     */
    void showIntegerInput(String title, int number, IntegerInputCallback handler) {
        final EditText edit = new EditText(this);
        edit.setText(String.valueOf(number));
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.selectAll();
        
        createDialogBuilder(this)
            .setView(edit)
            .setTitle(title)
            .setPositiveButton(R.string.generic_ok, new TimeInputDialogListener(this, edit, handler))
            .setNegativeButton(R.string.generic_cancel, null)
            .show()
            .setCanceledOnTouchOutside(false);
    }

    public void onCancelClick(View view) {
        returnAndFinish();
    }
    
    public void onDOFClick(View view) {
        (new PreviewTask(this)).start(handler, TimeLapseActivity.this);
    }
    
    /**
     * Offers two start choices, index 0 "Now" and index 1 "Delayed start", to
     * StartTimeDialogListener; touching outside does not dismiss the dialog.
     */
    public void onGoClick(View view) {
        createDialogBuilder(this)
        .setTitle("Start time")
        .setItems(new CharSequence[] { "Now", "Delayed start" }, new StartTimeDialogListener(this))
        .setNegativeButton(R.string.generic_cancel, new StartTimeCancelListener(this))
        .show()
        .setCanceledOnTouchOutside(false);
    }
    
    /**
     * Finds the pressed control by comparing it against the views found in onCameraReady. Large
     * decrements snap to the next round value before stepping: at 90000 ms minus-minute gives
     * 60000 rather than 30000, and at 30000 ms it gives max(100, -30000) = 100. Increments snap up
     * the same way, so plus-minute at 30000 gives 60000. The interval never drops below 100 ms,
     * shots never below 1, and AF mode stays within 0 to 2; neither the interval nor shots has an
     * upper bound.
     */
    public void onPlusMinusClick(View view) {
        if (view == minusInterval4) {
            if ((interval < 120000) && (interval > 60000)) interval = 60000; else interval = Math.max(100, interval - (1000 * 60));
        } else if (view == minusInterval3) {
            if ((interval < 20000) && (interval > 10000)) interval = 10000; else interval = Math.max(100, interval - (1000 * 10));
        } else if (view == minusInterval2) {
            if ((interval < 2000) && (interval > 1000)) interval = 1000; else interval = Math.max(100, interval - (1000 * 1));
        } else if (view == minusInterval) {
            interval = Math.max(100, interval - 100);            
        } else if (view == plusInterval) {
            interval = interval + 100;
        } else if (view == plusInterval2) {
            if (interval < 1000) interval = 1000; else interval = interval + (1000 * 1);
        } else if (view == plusInterval3) {
            if (interval < 10000) interval = 10000; else interval = interval + (1000 * 10);
        } else if (view == plusInterval4) {
            if (interval < 60000) interval = 60000; else interval = interval + (1000 * 60);
        } else if (view == minusShots3) {
            if ((shots < 200) && (shots > 100)) shots = 100; else shots = Math.max(1, shots - 100);
        } else if (view == minusShots2) {
            if ((shots < 20) && (shots > 10)) shots = 10; else shots = Math.max(1, shots - 10);
        } else if (view == minusShots) {
            shots = Math.max(1, shots - 1);
        } else if (view == plusShots) {
            shots = shots + 1;
        } else if (view == plusShots2) {
            if (shots < 10) shots = 10; else shots = shots + 10;
        } else if (view == plusShots3) {
            if (shots < 100) shots = 100; else shots = shots + 100;
        } else if (view == minusAf) {
            afMode = Math.max(0, afMode - 1);
        } else if (view == plusAf) {
            afMode = Math.min(2, afMode + 1);
        } else if (view == singleTypeText) {
            shotType = 0;
        } else if (view == hdrTypeText) {
            // Asks BracketSequencer which bracketing modes the connected camera allows;
            // HdrModeListener is given the same modes array, in the same order as the dialog rows.
            final int[] modes = BracketSequencer.getModes(bindingConnection);
            if (modes.length != 0) {
                CharSequence[] items = new CharSequence[modes.length];
                for (int i = 0; i < modes.length; i++) {
                    switch(modes[i]) {
                    case 0:
                        items[i] = "Shutterspeed";
                        break;
                    case 1:
                        items[i] = "Aperture";
                        break;
                    case 2:
                        items[i] = "ISO";
                        break;
                    case 3:
                        items[i] = "Bulb";
                        break;
                    case 4:
                        items[i] = "Exposure Compensation";
                        break;
                    }
                }
                createDialogBuilder(this)
                    .setTitle("Select mode")
                    .setItems(items, new HdrModeListener(this,
                                                       modes))
                    .setNegativeButton("取消", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
            } else {
                // No modes means bracketing is unavailable with the current camera settings; the
                // shot type stays as it was.
                showMessage("Camera is not set to M, Av or Tv mode, or ISO is set to auto", false);
            };
        }

        // Runs after every branch, including the two shot-type controls before any dialog choice
        // is made. Only interval, shots and AF mode are saved; shot type and HDR values travel in
        // intents instead.
        savePreferences();        
        refreshLabels();
    }

    /**
     * Restores the interval and shot defaults only; afMode and shot type are left as they are.
     */
    public void onResetClick(View view) {
        interval = 2000;
        shots = 100;
        savePreferences();
        refreshLabels();        
    }

    /**
     * Relaunches this activity with the original return target, its current shot type, HDR settings
     * and bulb time. The flag lets onCreate accept the HDR extras.
     */
    final Intent createRestoreIntent() {
        // The field is nested as this intent's own return target, so the original destination
        // survives a trip through review.
        Intent restoreIntent = createLaunchIntent(this.restoreIntent);
        restoreIntent.putExtra("isrestoreintent", true);
        restoreIntent.putExtra("tlshottype", shotType);
        restoreIntent.putExtra("hdrmode", hdrMode);
        restoreIntent.putExtra("hdrcenter", hdrCenter);
        restoreIntent.putExtra("hdrstep", hdrStep);
        restoreIntent.putExtra("hdrshots", hdrShots);
        restoreIntent.putExtra("hdrbulbms", bulbMs);
        
        return restoreIntent;
    }

    /**
     * Review runs unless the "imagereview" preference is exactly "disabled". Needs at least one
     * entry in storageIds, because the first one is used.
     */
    final void startTimelapse(int startTime) {
        final boolean doReview = (!prefs.getString("imagereview", "0").equals("disabled"));
        final TimeLapseCompleteRunnable completeRunnable = new TimeLapseCompleteRunnable(this, doReview);

        final CaptureErrorRetryRunnable retryRunnable = new CaptureErrorRetryRunnable(this, completeRunnable); 

        final CaptureErrorRunnable2 errorRunnable = new CaptureErrorRunnable2(this);
        

		// With silent shooting, the live view is restarted right before the sequence starts.
		if (silentShooting) {
			bindingConnection.liveView.stop();
			bindingConnection.liveView.start(handler, this);
		}

        // progress is only reported to the listener for single shots
        boolean hdr = true;
        TimeLapseCallback progressListener = null;
        // Any non-zero shot type counts as HDR.
        if (shotType == 0) {
            hdr = false;
            progressListener = listener;
        }
        // Arguments go into startSequence by position, so their order has to match its parameter
        // list exactly; the sequence receives only the first storage id.
        new CaptureActivity(bindingConnection).startSequence(storageIds.get(0), handler, this, startTime, hdr, interval, shots, shotType, bulbMs, hdrMode, hdrCenter, hdrStep, hdrShots, afMode, progressListener, completeRunnable, retryRunnable, errorRunnable);
    }
    
    /**
     * Passes a restore intent as review's return target, so leaving review reopens this activity
     * with its shot type and HDR settings. Transitions are overridden after both startActivity and
     * finish to suppress both animations.
     */
    final void openReview() {
        Intent reviewIntent = createRestoreIntent();
        Intent launch = ReviewActivity.createIntent(0, false, false, 0, null, reviewIntent);
        this.startActivity(launch);
        this.overridePendingTransition(0, 0);
        this.finish();
        this.overridePendingTransition(0, 0);
    }
    
    /**
     * Without a restore intent the activity just finishes.
     */
    private void returnAndFinish() {
        if (restoreIntent != null) {
            this.startActivity(restoreIntent);
            this.overridePendingTransition(0, 0);
        }
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Needs the views from onCameraReady. The total duration counts the gaps between shots: 100
     * shots at 2000 ms give 2000 × 99 = 198000 ms, and a single shot gives 0. Minus and AF
     * controls lose their button background once their value is at its floor or ceiling; plus
     * controls keep theirs.
     */
    private void refreshLabels() {
        intervalText.setText(String.format("Interval:\n%s", CaptureActivity.formatDuration(interval)));
        shotsText.setText(String.format("Shots: %d\n%s", shots, CaptureActivity.formatDuration(interval * (shots -1))));
        afText.setText(String.format("Auto-Focus: %s", (afMode == 0 ? "None" : (afMode == 1 ? "First shot" : "All shots"))));

        if (shotType == 0) {
            textType.setText("Shot-Type: Single");
        } else {
            String label = "Shot-Type: HDR/AEB\n";
            switch(hdrMode) {
            case 0:
                label += "Shutterspeed";
                break;
            case 1:
                label += "光圈";
                break;
            case 2:
                label += "ISO";
                break;
            case 3:
                label += "B门";
                break;
            case 4:
                label += "曝光补偿 ";
                break;
            }
            label += ", " + String.valueOf(hdrShots) + " shots";
            textType.setText(label);
        }
        minusInterval4.setBackgroundResource((interval > 100 ? R.drawable.buttonbg : 0));
        minusInterval3.setBackgroundResource((interval > 100 ? R.drawable.buttonbg : 0));
        minusInterval2.setBackgroundResource((interval > 100 ? R.drawable.buttonbg : 0));
        minusInterval.setBackgroundResource((interval > 100 ? R.drawable.buttonbg : 0));
        minusShots3.setBackgroundResource((shots > 1 ? R.drawable.buttonbg : 0));
        minusShots2.setBackgroundResource((shots > 1 ? R.drawable.buttonbg : 0));
        minusShots.setBackgroundResource((shots > 1 ? R.drawable.buttonbg : 0));
        minusAf.setBackgroundResource((afMode > 0 ? R.drawable.buttonbg : 0));
        plusAf.setBackgroundResource((afMode < 2 ? R.drawable.buttonbg : 0));
    }
    
    /**
     * commit writes synchronously; these three keys are what onCreate reads back.
     */
    private void savePreferences() {
        prefs.edit()
        .putInt("tl_interval", interval)
        .putInt("tl_shots", shots)
        .putInt("tl_af", afMode)
        .commit();
    }

    // ------------------------------------------------------------------------
    // PTPEventListener METHODS
    // ------------------------------------------------------------------------
    
    @Override
    public void onTimerTick(int msecs, long id) {
    }
    
    @Override
    public void onDevicePropertyChanged(int connectionId, long propertyCode, long value, int size) {
        // Forwards the property code to the listener as the changed setting.
        super.onDevicePropertyChanged(connectionId, propertyCode, value, size);
        listener.onSettingChanged(propertyCode);
    }
    
    @Override
    public void onNewObject(int connectionId, ObjectInfo info) {
    }
    
    @Override
    public void onResultReceived(int connectionId, CommandResult result) {
        // Results are not used here, so each one is recycled as it arrives.
        if (result != null) {
            result.recycle();
        }
    }
    
    @Override
    public void onStateChanged(int connectionId, boolean connected, boolean busy) {
    }
    
    /**
     * Views are bound and labels drawn only when the superclass reports the camera ready; the live
     * view keeps running only while silent shooting is enabled.
     */
    @Override
    public boolean onCameraReady(int connectionId) {
        boolean ready = super.onCameraReady(connectionId);        
        if (ready) {
            if (silentShooting) {
                bindingConnection.liveView.start(handler, this);
            } else {
                bindingConnection.liveView.stop();
            }
            
            tlText = (TextView)findViewById(R.id.tl_text);
            
            tlController = new CaptureActivity(bindingConnection);
            
            minusInterval4 = (ImageView)findViewById(R.id.image_minus_interval_4);
            minusInterval3 = (ImageView)findViewById(R.id.image_minus_interval_3);
            minusInterval2 = (ImageView)findViewById(R.id.image_minus_interval_2);
            minusInterval = (ImageView)findViewById(R.id.image_minus_interval);
            intervalText = (TextView)findViewById(R.id.text_interval);
            plusInterval = (ImageView)findViewById(R.id.image_plus_interval);
            plusInterval2 = (ImageView)findViewById(R.id.image_plus_interval_2);
            plusInterval3 = (ImageView)findViewById(R.id.image_plus_interval_3);
            plusInterval4 = (ImageView)findViewById(R.id.image_plus_interval_4);
            minusShots3 = (ImageView)findViewById(R.id.image_minus_shots_3);
            minusShots2 = (ImageView)findViewById(R.id.image_minus_shots_2);
            minusShots = (ImageView)findViewById(R.id.image_minus_shots);
            shotsText = (TextView)findViewById(R.id.text_shots);
            plusShots = (ImageView)findViewById(R.id.image_plus_shots);
            plusShots2 = (ImageView)findViewById(R.id.image_plus_shots_2);
            plusShots3 = (ImageView)findViewById(R.id.image_plus_shots_3);
            minusAf = (ImageView)findViewById(R.id.image_minus_af);
            afText = (TextView)findViewById(R.id.text_af);
            plusAf = (ImageView)findViewById(R.id.image_plus_af);
            singleTypeText = (TextView)findViewById(R.id.text_type_single);
            textType = (TextView)findViewById(R.id.text_type);
            hdrTypeText = (TextView)findViewById(R.id.text_type_hdr);
            
            refreshLabels();
        }
        
        return ready;
    }
    
    @Override
    public void onBackPressed() {
        // Back leaves only when the listener agrees to stop; otherwise the press is swallowed.
        if (listener.requestStop()) {
            returnAndFinish();
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content is set, which is why
        // setContentView comes last in this method.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(TimeLapseActivity.this);
        interval = prefs.getInt("tl_interval", 2000);
        shots = prefs.getInt("tl_shots", 100);
        // With nothing saved, AF mode starts at 1 here, not at the field's initial 0.
        afMode = prefs.getInt("tl_af", 1);
        // Silent shooting is on only for the exact value "enabled".
        silentShooting = prefs.getString("silent_shooting", "disabled").equals("enabled");
        
        if ((getIntent() != null) && (getIntent().getExtras() != null)) {
            if (getIntent().getExtras().containsKey("restoreactivity")) {
                restoreIntent = (Intent)getIntent().getExtras().getParcelable("restoreactivity");
            }
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("isrestoreintent")) {
                // HDR values are restored only from a restore intent that carries all four keys.
                // shotType then defaults to 1 unless "tlshottype" overrides it; HDRActivity's result
                // ("isresult") is 1.
                if (extras.containsKey("hdrmode") && extras.containsKey("hdrcenter") && extras.containsKey("hdrstep") && extras.containsKey("hdrshots")) {
                    shotType = 1;
                    if (extras.containsKey("tlshottype") && !extras.containsKey("isresult")) {
                        shotType = extras.getInt("tlshottype");
                    }
                    hdrMode = extras.getInt("hdrmode");
                    hdrCenter = extras.getInt("hdrcenter");
                    hdrStep = extras.getInt("hdrstep");
                    hdrShots = extras.getInt("hdrshots");
                }
            }
            // Read from any launch, so createWithBulbMs works without the restore flag.
            if (extras.containsKey("hdrbulbms")) {
                bulbMs = extras.getInt("hdrbulbms");
            }
        }
        
        this.setContentView(R.layout.activity_timelapse);
    }
}
