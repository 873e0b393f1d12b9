/*
 * Cancel handler for the start time dialog; it only closes the dialog.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Cancel in the start time dialog: nothing starts.
 */
class StartTimeCancelListener implements DialogInterface.OnClickListener {
    final TimeLapseActivity activity;

    StartTimeCancelListener(TimeLapseActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Dismissing is the only effect, so no time-lapse run is started.
        dialog.dismiss();
    }
}
