package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The cancel button of the focus bracket progress dialog: marks the run cancelled under the context
 * monitor. The run stops after the shot in progress.
 */
class FocusCancelButtonListener implements DialogInterface.OnClickListener {
	final FocusBracketCapture capture;

	FocusCancelButtonListener(FocusBracketCapture capture) {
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
