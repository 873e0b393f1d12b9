package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Back on the HDR progress dialog: marks the run cancelled. The flag is written under the context
 * monitor, the one the run reads it under.
 */
class HdrCancelListener implements DialogInterface.OnCancelListener {
	final HdrCapture capture;

	HdrCancelListener(HdrCapture capture) {
		this.capture = capture;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		Context context = capture.context;
		if (context != null) {
			synchronized (context) {
				capture.cancelled = true;
			}
		}
	}
}
