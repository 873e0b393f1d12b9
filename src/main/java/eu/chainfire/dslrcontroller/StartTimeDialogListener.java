/*
 * Handles the start-time choice dialog. The first option calls startTimelapse with -1, and the
 * second asks for an hhmm time prefilled with the next minute.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import java.util.Date;

class StartTimeDialogListener implements DialogInterface.OnClickListener {
    final TimeLapseActivity activity;
    StartTimeDialogListener(TimeLapseActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any which value other than 0 or 1 does nothing.
        if (which == 0) {
            activity.startTimelapse(-1);
        } else if (which == 1) {
            // use next minute
            Date now = new Date(System.currentTimeMillis() + 60 * 1000);
            // Example: 14:05 gives 1406, and 14:59 gives 1500.
            int startTime = now.getHours() * 100 + now.getMinutes();
            activity.showIntegerInput("开始时间 (24h: hhmm)", startTime, new StartTimeCallback(this));
        }

    }
}
