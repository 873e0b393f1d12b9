package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Back on the run's progress dialog: the run stops after the current shot.
 */
class CancelListener implements DialogInterface.OnCancelListener {
    final TimeLapseCapture capture;

    CancelListener(TimeLapseCapture tlc) {
        capture = tlc;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (capture.context) {
            capture.cancelled = true;
        }
    }
}
