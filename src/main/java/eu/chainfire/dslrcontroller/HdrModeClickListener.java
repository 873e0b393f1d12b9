package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Mode dialog of the focus bracket screen. Opens HDRActivity to choose the HDR values for the
 * picked mode; HDRActivity hands them back through the focus bracket settings intent.
 */
class HdrModeClickListener implements DialogInterface.OnClickListener {
	final FocusBracketActivity activity;
	private final int[] modes;

	HdrModeClickListener(FocusBracketActivity activity, int[] modes) {
		this.activity = activity;
		this.modes = modes;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = HDRActivity.createIntent(modes[which], activity.buildSettingsIntent());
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
