package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Back on the focus bracket progress dialog: marks the run cancelled under the context monitor.
 */
class FocusCancelListener implements DialogInterface.OnCancelListener {
	final FocusBracketCapture capture;

	FocusCancelListener(FocusBracketCapture capture) {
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
