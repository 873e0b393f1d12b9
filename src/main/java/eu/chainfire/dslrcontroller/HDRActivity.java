/*
 * Values come from preferences first, then from intent extras, which win key by key. The views are
 * bound only once the camera is ready. Every plus, minus or reset stores the values (unless they
 * are being returned) and redraws the labels. A capture reports back through HdrCompleteRunnable,
 * CaptureErrorWithCallback or CaptureErrorRunnable, and openReview moves on to review. Back and
 * cancel start the restore intent, if there is one, and close the screen.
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

import eu.chainfire.libdslr.PTPActivity;

/**
 * HDR/AEB screen: center, step (both in 1/3 EV) and shot count of a bracket in one mode (see
 * BracketSequencer). Go shoots the bracket. Opened with "returnvalues" (from time-lapse or focus
 * bracket), go instead hands the values back through the restore intent.
 */
public class HDRActivity extends PTPActivity {
	/**
	 * Given to the capture, and also used by BracketSequencer to post onFailure when a start is
	 * refused.
	 */
	private Handler handler = new Handler();
	private Intent restoreIntent = null;
	private boolean returnValues = false;
	/**
	 * Mode 4 is exposure compensation, used when the intent carries no hdrmode.
	 */
	private int mode = 4;
	private int bulbMs = 0;
	private int center = 0;
	private int step = 6;
	private int shots = 5;
	private TextView textMode = null;
	private ImageView imageMinusCenter = null;
	private TextView textCenter = null;
	private ImageView imagePlusCenter = null;
	private ImageView imageMinusStep = null;
	private TextView textStep = null;
	private ImageView imagePlusStep = null;
	private ImageView imageMinusShots = null;
	private TextView textShots = null;
	private ImageView imagePlusShots = null;
	private SharedPreferences prefs = null;

	public static Intent createIntent(int mode, Intent restoreIntent) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.HDRActivity"));
		intent.putExtra("showcopyright", false);
		intent.putExtra("hdrmode", mode);
		intent.putExtra("restoreactivity", restoreIntent);
		return intent;
	}

	/** For bulb (mode 3): ms is the exposure time at the center of the bracket. */
	public static Intent createWithBulbMs(int mode, int ms, Intent restoreIntent) {
		Intent intent = createIntent(mode, restoreIntent);
		intent.putExtra("hdrbulbms", ms);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before setContentView, so they are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		overridePendingTransition(0, 0);

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		center = prefs.getInt("hdr_center", 0);
		step = prefs.getInt("hdr_step", 6);
		shots = prefs.getInt("hdr_shots", 5);

		// Extras that are absent leave the preference values, or the field defaults, in place.
		Bundle extras = (getIntent() == null) ? null : getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("restoreactivity")) { restoreIntent = extras.getParcelable("restoreactivity"); }
			if (extras.containsKey("hdrmode")) { mode = extras.getInt("hdrmode"); }
			if (extras.containsKey("hdrbulbms")) { bulbMs = extras.getInt("hdrbulbms"); }
			returnValues = extras.getBoolean("returnvalues", false);
			if (extras.containsKey("hdrcenter")) { center = extras.getInt("hdrcenter"); }
			if (extras.containsKey("hdrstep")) { step = extras.getInt("hdrstep"); }
			if (extras.containsKey("hdrshots")) { shots = extras.getInt("hdrshots"); }
		}

		setContentView(R.layout.activity_hdr);
	}

	@Override
	public boolean onCameraReady(int connectionId) {
		// The views are looked up only when the base class reports the camera ready. updateLabels
		// depends on them.
		boolean result = super.onCameraReady(connectionId);
		if (result) {
			textMode = (TextView) findViewById(R.id.text_mode);
			imageMinusCenter = (ImageView) findViewById(R.id.image_minus_center);
			textCenter = (TextView) findViewById(R.id.text_center);
			imagePlusCenter = (ImageView) findViewById(R.id.image_plus_center);
			imageMinusStep = (ImageView) findViewById(R.id.image_minus_step);
			textStep = (TextView) findViewById(R.id.text_step);
			imagePlusStep = (ImageView) findViewById(R.id.image_plus_step);
			imageMinusShots = (ImageView) findViewById(R.id.image_minus_shots);
			textShots = (TextView) findViewById(R.id.text_shots);
			imagePlusShots = (ImageView) findViewById(R.id.image_plus_shots);
			if (returnValues) {
				((TextView) findViewById(R.id.button_go)).setText("确定");
			}
			updateLabels();
		}
		return result;
	}

	private void updateLabels() {
		String txt = "模式: ";
		switch (mode) {
		case 0:
			txt += "快门速度";
			break;
		case 1:
			txt += "光圈";
			break;
		case 2:
			txt += "ISO";
			break;
		case 3:
			txt += "B门, " + String.valueOf(bulbMs) + " 毫秒";
			break;
		case 4:
			txt += "曝光补偿";
			break;
		}
		// Only formatEv is used here, and it does not touch the camera.
		BracketSequencer sequencer = new BracketSequencer(bindingConnection);
		textMode.setText(txt);
		textCenter.setText("中心: " + sequencer.formatEv(center) + " EV");
		// substring(1) drops the sign that formatEv puts on any non-zero value. step is at least
		// 1, so a sign is always there: 4 gives "+1 1/3", which shows as "1 1/3".
		textStep.setText("步长: " + sequencer.formatEv(step).substring(1) + " EV");
		textShots.setText("拍摄数: " + String.valueOf(shots));

		// A button whose limit is reached loses its background. The plus button for shots always
		// keeps it, because shots has no upper bound.
		imageMinusCenter.setBackgroundResource(center > -9 ? R.drawable.buttonbg : 0);
		imagePlusCenter.setBackgroundResource(center < 9 ? R.drawable.buttonbg : 0);
		imageMinusStep.setBackgroundResource(step > 1 ? R.drawable.buttonbg : 0);
		imagePlusStep.setBackgroundResource(step < 9 ? R.drawable.buttonbg : 0);
		imageMinusShots.setBackgroundResource(shots > 2 ? R.drawable.buttonbg : 0);
		imagePlusShots.setBackgroundResource(R.drawable.buttonbg);
	}

	private void persistSettings() {
		// Values being handed back to a caller are not written, so the stored defaults stay as
		// they were.
		if (!returnValues) {
			prefs.edit().putInt("hdr_center", center).putInt("hdr_step", step).putInt("hdr_shots", shots).commit();
		}
	}

	public void onPlusMinusClick(View v) {
		if (v == imageMinusCenter) {
			// Center runs from -9 to 9 thirds, step from 1 to 9, and shots from 2 upward.
			center = Math.max(-9, center - 1);
		} else if (v == imagePlusCenter) {
			center = Math.min(9, center + 1);
		} else if (v == imageMinusStep) {
			step = Math.max(1, step - 1);
		} else if (v == imagePlusStep) {
			step = Math.min(9, step + 1);
		} else if (v == imageMinusShots) {
			shots = Math.max(2, shots - 1);
		} else if (v == imagePlusShots) {
			shots++;
		}
		persistSettings();
		updateLabels();
	}

	public void onResetClick(View v) {
		center = 0;
		step = 6;
		shots = 5;
		persistSettings();
		updateLabels();
	}

	/** This screen again, as review returns to it. */
	final void openReview() {
		// The intent to return to carries the mode, bulb time and restore intent but not
		// returnvalues. On return, center, step and shots are therefore read from preferences.
		Intent reviewIntent = ReviewActivity.createIntent(0, false, false, 0, null, createWithBulbMs(mode, bulbMs, restoreIntent));
		startActivity(reviewIntent);
		overridePendingTransition(0, 0);
		// overridePendingTransition is called after both startActivity and finish, so neither
		// transition is animated.
		finish();
		overridePendingTransition(0, 0);
	}

	public void onGoClick(View v) {
		if (returnValues) {
			if (restoreIntent != null) {
				// A copy is made so the stored restore intent is left unchanged. The copy is
				// marked as a result and carries the chosen values, with the bulb time added only
				// in mode 3.
				Intent result = new Intent(restoreIntent);
				result.putExtra("isresult", true);
				result.putExtra("hdrmode", mode);
				result.putExtra("hdrcenter", center);
				result.putExtra("hdrstep", step);
				result.putExtra("hdrshots", shots);
				if (mode == 3) {
					result.putExtra("hdrbulbms", bulbMs);
				}
				startActivity(result);
				overridePendingTransition(0, 0);
			}
			finish();
			overridePendingTransition(0, 0);
			return;
		}

		BracketSequencer sequencer = new BracketSequencer(bindingConnection);
		// Checked against the camera's current AE mode before any shot. A mode that is not allowed
		// only shows a message.
		if (!sequencer.canStart(mode)) {
			showMessage("相机当前的模式不能用此HDR模式", false);
			return;
		}
		// Review is skipped only when the stored imagereview is exactly "disabled"; the default
		// "0" leaves it on.
		boolean doReview = !prefs.getString("imagereview", "0").equals("disabled");
		HdrCompleteRunnable complete = new HdrCompleteRunnable(this, doReview);
		// The arguments are: the first storage id, this handler and context, progress shown, the
		// mode and its values, stepMode 0, restoreFocus true, no delay and skipLastWait true.
		// complete is given both as the success runnable and to the secondary one.
		sequencer.startCapture(
			storageIds.get(0),
			handler,
			this,
			true,
			mode,
			center,
			step,
			shots,
			bulbMs,
			0,
			true,
			0,
			complete,
			new CaptureErrorWithCallback(this, complete),
			new CaptureErrorRunnable(this),
			true
		);
	}

	private void returnToCaller() {
		// Without a restore intent, the screen just closes.
		if (restoreIntent != null) {
			startActivity(restoreIntent);
			overridePendingTransition(0, 0);
		}
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed() {
		returnToCaller();
	}

	public void onCancelClick(View v) {
		returnToCaller();
	}
}
