package eu.chainfire.libdslr;

import android.content.DialogInterface;

/**
 * Back on the connect dialog: the task's waits end and handleResult treats the attempt as
 * cancelled.
 */
class CancelListener implements DialogInterface.OnCancelListener {
    final WifiConnectTask task;

    CancelListener(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        task.cancelled = true;
    }
}
