package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Mode dialog of the time-lapse screen. Opens HDRActivity to choose the HDR values for the picked
 * mode; HDRActivity hands them back through the time-lapse restore intent. Bulb starts from the
 * time-lapse bulb time, or the last bulb time entered.
 */
class HdrModeListener implements DialogInterface.OnClickListener {
	final TimeLapseActivity activity;
	private final int[] modes;

	HdrModeListener(TimeLapseActivity activity, int[] modes) {
		this.activity = activity;
		this.modes = modes;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int mode = modes[which];
		Intent intent;
		if (mode == 3) {
			int ms = activity.bulbMs;
			if (ms <= 0) {
				try {
					ms = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(activity).getString("bulbms", "1000"));
				} catch (Exception e) {
					ms = 1000;
				}
			}
			intent = HDRActivity.createWithBulbMs(mode, ms, activity.createRestoreIntent());
		} else {
			intent = HDRActivity.createIntent(mode, activity.createRestoreIntent());
		}
		intent.putExtra("returnvalues", true);
		intent.putExtra("hdrcenter", activity.hdrCenter);
		intent.putExtra("hdrstep", activity.hdrStep);
		intent.putExtra("hdrshots", activity.hdrShots);
		activity.startActivity(intent);
		activity.overridePendingTransition(0, 0);
		activity.finish();
		activity.overridePendingTransition(0, 0);
	}
}
