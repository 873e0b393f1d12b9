package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The cancel button of the HDR progress dialog: marks the run cancelled under the context monitor.
 * The run stops after the shot in progress.
 */
class HdrCancelButtonListener implements DialogInterface.OnClickListener {
	final HdrCapture capture;

	HdrCancelButtonListener(HdrCapture capture) {
		this.capture = capture;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Context context = capture.context;
		if (context != null) {
			synchronized (context) {
				capture.cancelled = true;
			}
		}
	}
}
