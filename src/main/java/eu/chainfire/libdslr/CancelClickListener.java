/*
 * Pressing the button sets only the task's cancelled flag, the same flag that CancelListener and
 * CancelHandler.retryNfc set.
 */
package eu.chainfire.libdslr;

import android.content.DialogInterface;

/** The connect dialog's cancel button, as CancelListener. */
class CancelClickListener implements DialogInterface.OnClickListener {
    final WifiConnectTask task;

    CancelClickListener(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.cancelled = true;
    }
}
