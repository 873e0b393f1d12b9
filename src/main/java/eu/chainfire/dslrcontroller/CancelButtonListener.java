package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * The cancel button of the run's progress dialog: the run stops after the current shot.
 */
class CancelButtonListener implements DialogInterface.OnClickListener {
    final TimeLapseCapture capture;

    CancelButtonListener(TimeLapseCapture tlc) {
        capture = tlc;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (capture.context) {
            capture.cancelled = true;
        }
    }
}
