/*
 * Configures and launches a focus-bracketing run on a connected camera. onCreate loads settings
 * from shared preferences, then lets any matching intent extras override them; the extras come
 * from buildIntent, buildStepIntent or a restore intent built by buildSettingsIntent. The
 * plus/minus and shot-type handlers each change one setting, persist it when saveSettingsFlag
 * allows, and refresh the labels. Views are looked up only after onCameraReady succeeds, so
 * updateLabels must not run before that. onGoClick hands every setting to a CameraSession, while
 * openReview and returnToCaller leave with intents that can bring this screen or the caller back.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.CommandResult;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PTPEventListener;

public class FocusBracketActivity extends PTPActivity implements PTPEventListener
{
	/**
	 * Passed to CameraSession in onGoClick.
	 */
	private Handler handler = new Handler() ;
	/**
	 * Read from the restoreactivity extra; when null, returnToCaller just finishes.
	 */
	private Intent restoreIntent = null ;
	/**
	 * -1 pulls focus nearer and 1 pushes it farther, matching the direction label.
	 */
	private int direction = 1 ;
	private int shots = 3 ;
	private int step = 1 ;
	/**
	 * Label shows 1 as small, 2 as medium and anything else as large; the buttons keep it within
	 * 1..3.
	 */
	private int stepSize = 1 ;
	// 0 = single shot, 1 = HDR/AEB
	private int shotType = 0 ;
	/**
	 * Mode code as returned by BracketSequencer.getModes; 3 is bulb and is filtered out of the
	 * picker.
	 */
	private int hdrMode = 4 ;
	/**
	 * Read from extras and forwarded both to the session and to buildSettingsIntent.
	 */
	int hdrCenter = 0 ;
	int hdrStep = 6 ;
	int hdrShots = 5 ;
	private TextView fbText = null ;
	private ImageView imageMinusDirection = null ;
	private TextView textDirection = null ;
	private ImageView imagePlusDirection = null ;
	private ImageView imageMinusShots2 = null ;
	private ImageView imageMinusShots = null ;
	private TextView textShots = null ;
	private ImageView imagePlusShots = null ;
	private ImageView imagePlusShots2 = null ;
	private ImageView imageMinusStep2 = null ;
	private ImageView imageMinusStep = null ;
	private TextView textStep = null ;
	private ImageView imagePlusStep = null ;
	private ImageView imagePlusStep2 = null ;
	private ImageView imageMinusStepSize = null ;
	private TextView textStepSize = null ;
	private ImageView imagePlusStepSize = null ;
	private TextView textTypeSingle = null ;
	private TextView textType = null ;
	private TextView textTypeHdr = null ;
	private SharedPreferences mPreferences = null ;
	/**
	 * Kept so onResetClick can restore the values a caller supplied when saving is off.
	 */
	private Bundle restoreExtras = null ;
	
	/**
	 * Targets this activity by explicit component with no animation; restoreIntent travels as a
	 * parcelable extra so the screen can later return to it.
	 */
	public static Intent buildIntent(Intent restoreIntent) {
        Intent intent = new Intent() ;
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION) ;
        intent.setAction(Intent.ACTION_MAIN) ;
        intent.addCategory(Intent.CATEGORY_LAUNCHER) ;
        intent.setComponent( new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.FocusBracketActivity") ) ;
        intent.putExtra("showcopyright", false) ;
        intent.putExtra("restoreactivity", restoreIntent);
        return intent ;        
    }
    
    // a negative stepCount pulls the focus nearer
    public static Intent buildStepIntent(Intent restoreIntent, int stepCount, int shots) {
    	Intent result = buildIntent(restoreIntent) ;
    	int direction = 1 ;
    	if (stepCount < 0) {
    		direction = -1 ;
    		// Example: stepCount -5 gives direction -1 and stepsize 5, with step fixed at 1.
    		stepCount = 0 - stepCount ;
    	}
    	// Caller-supplied settings are not written to preferences, so the user's saved values are
    	// left alone.
    	result.putExtra("savesettings", false) ;
    	result.putExtra("direction", direction) ;
    	result.putExtra("step", 1) ;
    	result.putExtra("stepsize", stepCount) ;
    	result.putExtra("shots", shots) ;
    	return result ;
    }
    
    private boolean saveSettingsFlag = true ;
    
    /**
     * Snapshots every setting, the HDR ones included, into a launch intent marked isrestoreintent
     * so this screen can be reopened in the same state.
     */
    final Intent buildSettingsIntent() {
    	Intent result = buildIntent(restoreIntent) ;
    	result.putExtra("isrestoreintent", true) ;
    	result.putExtra("savesettings", saveSettingsFlag) ;
    	result.putExtra("direction", direction) ;
    	result.putExtra("step", step) ;
    	result.putExtra("stepsize", stepSize) ;
    	result.putExtra("shots", shots) ;
    	result.putExtra("fbshottype", shotType) ;
    	result.putExtra("hdrmode", hdrMode) ;
    	result.putExtra("hdrcenter", hdrCenter) ;
    	result.putExtra("hdrstep", hdrStep) ;
    	result.putExtra("hdrshots", hdrShots) ;
    	return result ;
    }
    
    final void openReview() {
		// The review screen receives the settings intent so it can reopen this activity with the
		// current values.
		Intent reviewIntent = ReviewActivity.createIntent(0, false, false, 0, null, buildSettingsIntent()) ;
        startActivity(reviewIntent) ;
        // Called after both startActivity and finish to suppress both the opening and closing
        // animations.
        overridePendingTransition(0, 0) ;
		finish() ;
		overridePendingTransition(0, 0) ;
    }
	
	private void returnToCaller() {
		// Without a restore intent, back simply finishes.
		if (restoreIntent != null) {
	        startActivity(restoreIntent) ;
	        overridePendingTransition(0, 0) ;
		}
		finish() ;
		overridePendingTransition(0, 0) ;
	}
	
	@Override
	public void onBackPressed() {
		returnToCaller() ;
	}
	
	public void onCancelClick(View v) {
		returnToCaller() ;
	}
    
	private void updateLabels() {
		String txt = "" ;
		
		textDirection.setText( String.format("方向: %s", (direction < 0 ? "拉近" : "拉远")) ) ;
		textStep.setText( String.format("步数: %d", step) ) ;
		textStepSize.setText( String.format("步长 : %s", (stepSize == 1 ? "小" : (stepSize == 2 ? "中" : "大"))) ) ;
		textShots.setText( String.format("拍摄数: %d", shots) ) ;
		
		// In HDR mode the label shows the mode name and hdrShots; an unlisted mode adds only the
		// count.
		if (shotType == 0) {
			textType.setText(String.format("拍摄方式: 单张")) ;
		} else {
			txt = "拍摄方式: HDR/AEB" + "\n" ;
			switch (hdrMode) {
    		case 0:
    			txt += "\u5feb\u95e8\u901f\u5ea6"  ;
    			break ;
    		case 1:
    			txt += "\u5149\u5708"  ;
    			break ;
    		case 3:
    			txt += "Bulb"  ;
    			break ;
    		case 2:
    			txt += "ISO"  ;
    			break ;
    		case 4:
    			txt += "\u66dd\u5149\u8865\u507f"  ;
    			break ;
			}
    		txt += ", " + String.valueOf(hdrShots) + " \u5f20" ;
    		
			textType.setText(txt) ;
		}
		
		// A button gets its background only while pressing it would change the value; 0 clears it,
		// so minus-direction is dimmed once direction is -1.
		imageMinusDirection.setBackgroundResource(direction > -1 ? R.drawable.buttonbg: 0) ;
		imagePlusDirection.setBackgroundResource(direction < 1 ? R.drawable.buttonbg: 0) ;
		imageMinusShots.setBackgroundResource(shots > 1 ? R.drawable.buttonbg: 0) ;
		imagePlusShots.setBackgroundResource(R.drawable.buttonbg) ;
		imageMinusStep2.setBackgroundResource(step > 1 ? R.drawable.buttonbg: 0) ;
		imageMinusStep.setBackgroundResource(step > 1 ? R.drawable.buttonbg: 0) ;
		imagePlusStep.setBackgroundResource(R.drawable.buttonbg) ;
		imagePlusStep2.setBackgroundResource(R.drawable.buttonbg) ;
		imageMinusStepSize.setBackgroundResource(stepSize > 1 ? R.drawable.buttonbg: 0) ;
		imagePlusStepSize.setBackgroundResource(stepSize < 3 ? R.drawable.buttonbg: 0) ;
	}
	
	private void persistSettings() {
		if (saveSettingsFlag) {
			// Only direction, step, stepsize and shots are stored; shot type and the HDR values
			// live only in intents.
			mPreferences.edit().putInt("focus_bracket_direction", direction).putInt("focus_bracket_step", step).putInt("focus_bracket_stepsize", stepSize).putInt("focus_bracket_shots", shots).commit() ;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features are requested before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE) ;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) ;
        overridePendingTransition(0, 0) ;
		
		super.onCreate(savedInstanceState) ;
		
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this) ;

		// Preferences supply the baseline; any matching extra below overrides it.
		direction = mPreferences.getInt("focus_bracket_direction", 1) ;
		step = mPreferences.getInt("focus_bracket_step", 1) ;
		stepSize = mPreferences.getInt("focus_bracket_stepsize", 1) ;
		shots = mPreferences.getInt("focus_bracket_shots", 3) ;
		 		
		restoreExtras = null ;
		if (getIntent() != null) { restoreExtras = getIntent().getExtras() ; }
		if (restoreExtras != null) {
			if (restoreExtras.containsKey("restoreactivity")) { restoreIntent = getIntent().getExtras().getParcelable("restoreactivity"); }
			if (restoreExtras.containsKey("savesettings")) { saveSettingsFlag = restoreExtras.getBoolean("savesettings") ; }
			if (restoreExtras.containsKey("direction")) { direction = restoreExtras.getInt("direction"); }
			if (restoreExtras.containsKey("step")) { step = restoreExtras.getInt("step"); }
			if (restoreExtras.containsKey("stepsize")) { stepSize = restoreExtras.getInt("stepsize"); }
			if (restoreExtras.containsKey("shots")) { shots = restoreExtras.getInt("shots"); }
			if (restoreExtras.containsKey("fbshottype")) { shotType = restoreExtras.getInt("fbshottype") ; }
			// Checked after fbshottype, so isresult forces HDR shot type regardless of that extra.
			if (restoreExtras.containsKey("isresult")) { shotType = 1 ; }
			if (restoreExtras.containsKey("hdrmode")) { hdrMode = restoreExtras.getInt("hdrmode"); }
			if (restoreExtras.containsKey("hdrcenter")) { hdrCenter = restoreExtras.getInt("hdrcenter"); }
			if (restoreExtras.containsKey("hdrstep")) { hdrStep = restoreExtras.getInt("hdrstep"); }
			if (restoreExtras.containsKey("hdrshots")) { hdrShots = restoreExtras.getInt("hdrshots"); }						
		}
				
		setContentView(R.layout.activity_focus_bracket) ;
	}

	@Override
	public boolean onCameraReady(int connectionId) {
		// If the base class reports failure, the views stay null and updateLabels is not called.
		boolean result = super.onCameraReady(connectionId) ;
		if (result) {
			fbText = (TextView)findViewById(R.id.fb_text) ;
			imageMinusDirection = (ImageView)findViewById(R.id.image_minus_direction) ;
			textDirection = (TextView)findViewById(R.id.text_direction) ;
			imagePlusDirection = (ImageView)findViewById(R.id.image_plus_direction) ;
			imageMinusShots2 = (ImageView)findViewById(R.id.image_minus_shots_2) ;
			imageMinusShots = (ImageView)findViewById(R.id.image_minus_shots) ;
			textShots = (TextView)findViewById(R.id.text_shots) ;
			imagePlusShots = (ImageView)findViewById(R.id.image_plus_shots) ;
			imagePlusShots2 = (ImageView)findViewById(R.id.image_plus_shots_2) ;
			imageMinusStep2 = (ImageView)findViewById(R.id.image_minus_step_2) ;
			imageMinusStep = (ImageView)findViewById(R.id.image_minus_step) ;
			textStep = (TextView)findViewById(R.id.text_step) ;
			imagePlusStep = (ImageView)findViewById(R.id.image_plus_step) ;
			imagePlusStep2 = (ImageView)findViewById(R.id.image_plus_step_2) ;
			imageMinusStepSize = (ImageView)findViewById(R.id.image_minus_stepsize) ;
			textStepSize = (TextView)findViewById(R.id.text_stepsize) ;
			imagePlusStepSize = (ImageView)findViewById(R.id.image_plus_stepsize) ;
			textTypeSingle = (TextView)findViewById(R.id.text_type_single) ;
			textType = (TextView)findViewById(R.id.text_type) ;
			textTypeHdr = (TextView)findViewById(R.id.text_type_hdr) ;			
			updateLabels() ;
		}
		return result ;
	}
    
    @Override
	public void onNewObject(int connectionId, ObjectInfo objectInfo) {
	}

	@Override
	public void onTimerTick(int msecs, long id) {	
	}
	
	@Override
	public void onResultReceived(int connectionId, CommandResult result) {
		// Results are not used here and are recycled at once.
		if (result != null) {
			result.recycle() ;
		}
	}

	@Override
	public void onStateChanged(int connectionId, boolean connected, boolean busy) {
	}
	
	/**
	 * Matches the tapped view by reference, adjusts one setting, then persists and refreshes
	 * labels; the HDR branch only opens a picker whose listener applies the choice.
	 */
	public void onPlusMinusClick(View v) {
    	if ((v == imageMinusDirection) || (v == imagePlusDirection)) {
    		if (v == imageMinusDirection) {
    			if (direction != -1) { direction = -1 ; }
    		} else {
    			if (direction != 1) { direction = 1 ; }
    		}
    	} else if ((v == imageMinusShots) || (v == imagePlusShots)) {
    		if (v == imageMinusShots) {
    			if (shots > 1) { shots-- ; }
    		} else {
    			shots++ ;
    		}
		} else if ((v == imageMinusShots2) || (v == imagePlusShots2)) {
    		if (v == imageMinusShots2) {
    			// Minus-ten from 15 snaps to 10, from 25 gives 15, and from 8 clamps to 1;
    			// plus-ten from 7 jumps to 10, and from 10 gives 20.
    			if ((shots >= 20) || (shots <= 10)) {
	    			shots = Math.max(1, shots - 10) ;
    			} else {
    				shots = 10 ;
    			}
    		} else {
    			if (shots < 10) { shots = 10 ; } else { shots += 10 ; }
    		}
    	} else if ((v == imageMinusStep) || (v == imagePlusStep)) {
    		if (v == imageMinusStep) {
    			if (step > 1) { step-- ; }
    		} else {
    			step++ ;
    		}
		} else if ((v == imageMinusStep2) || (v == imagePlusStep2)) {
    		if (v == imageMinusStep2) {
    			// Same tens rounding as the shots buttons: from 15 down to 10, and from 8 clamped
    			// to 1.
    			if ((step >= 20) || (step <= 10)) {
	    			step = Math.max(1, step - 10) ;
    			} else {
    				step = 10 ;
    			}
    		} else {
    			if (step < 10) { step = 10 ; } else { step += 10 ; }
    		}
    	} else if ((v == imageMinusStepSize) || (v == imagePlusStepSize)) {
    		if (v == imageMinusStepSize) {
    			if (stepSize > 1) { stepSize-- ; }
    		} else {
    			if (stepSize < 3) { stepSize++ ; }
    		}
    	} else if ((v == textTypeSingle)) {
    		shotType = 0 ;
    	} else if ((v == textTypeHdr)) {
    		int[] hdrModes = BracketSequencer.getModes(bindingConnection) ;
    		
    		// mode 3 is bulb, which is not offered for focus bracketing
    		boolean hasBulb = false ;
    		for(int mode : hdrModes) { if (mode == 3) { hasBulb = true ; } }
    		
    		// With no modes, or with bulb as the only one, nothing can be offered, so a message
    		// replaces the picker.
    		if ( (hdrModes.length == 0) || ((hdrModes.length == 1) && hasBulb) ) {
    			showMessage("相机没有设置为M/AV/TV模式或者ISO需要设置为自动", false) ;
    		} else {
	    		// Example: modes {0, 3, 4} become {0, 4}.
	    		int modes[] = new int[hdrModes.length - (hasBulb ? 1 : 0)] ;
	    		int i = 0 ;
	    		for(int mode : hdrModes) {
	    			if (mode != 3) {
	    				modes[i] = mode ;
	    				i++ ;
	    			}
	    		}
    		
	    		// Items follow the order of modes, so a chosen index lines up with the array given
	    		// to HdrModeClickListener.
	    		CharSequence[] items = new CharSequence[modes.length] ;
	    		for(i = 0 ; i < modes.length; i++) {
	    			switch (modes[i]) {
	    			case 0:
	    				items[i] = "\u5feb\u95e8\u901f\u5ea6"  ;
	    				break ;
	    			case 1:
	    				items[i] = "\u5149\u5708"  ;
	    				break ;
	    			case 3:
	    				items[i] = "B\u95e8"  ;
	    				break ;
	    			case 2:
	    				items[i] = "ISO"  ;
	    				break ;
	    			case 4:
	    				items[i] = "\u66dd\u5149\u8865\u507f"  ;
	    				break ;
	    			}
	    		}
	    		
	    		createDialogBuilder(this)
	    		 .setTitle("选择模式")
	    		 .setItems(items, new HdrModeClickListener(this, modes))
	    		 .setNegativeButton("取消", null)
	    		 .show().setCanceledOnTouchOutside(false) ;
	    	}
    	}
    	// Runs on every click, including right after the HDR picker opens and before any mode is
    	// chosen.
    	persistSettings() ;
    	updateLabels() ;
	}
	
	public void onResetClick(View v) {
		// saveSettingsFlag is false only when an extra set it, so restoreExtras is non-null in the
		// else branch; a missing key reads as 0.
		if (saveSettingsFlag) {
			direction = 1 ;
	    	shots = 3 ;
	    	step = 1 ;
	    	stepSize = 1 ;
		} else {
			direction = restoreExtras.getInt("direction") ;
			step = restoreExtras.getInt("step") ;
			stepSize = restoreExtras.getInt("stepsize") ;
			shots = restoreExtras.getInt("shots") ;
		}
    	persistSettings() ;
    	updateLabels() ;
	}

	public void onGoClick(View v) {
		// Review stays on unless the preference is exactly disabled.
		boolean doReview = !mPreferences.getString("imagereview", "0").equals("disabled") ;
		FocusBracketListener seqListener = new FocusBracketListener(this, doReview);
		FocusBracketRetryTask retryTask = new FocusBracketRetryTask(this, seqListener) ;
		FocusBracketErrorTask errorTask = new FocusBracketErrorTask(this) ;
		// Stays 150 if the preference cannot be parsed as a number.
		int focusPull = 150 ;
		try {
			String focusPullS = mPreferences.getString("focus_pull", "150") ;
			focusPull = Integer.parseInt( focusPullS ) ;
		} catch (Exception e1) {
		}
		// The settings are passed by position in the order CameraSession.start expects, and the
		// first storage id is used.
		new CameraSession(bindingConnection).start(
			storageIds.get(0),
			handler,
			this,
			true,
			direction,
			step,
			stepSize,
			shots,
			shotType,
			hdrMode,
			hdrCenter,
			hdrStep,
			hdrShots,
			focusPull,
			seqListener,
			retryTask,
			errorTask
		) ;
    }
}
