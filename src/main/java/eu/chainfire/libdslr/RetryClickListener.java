package eu.chainfire.libdslr;

import android.content.DialogInterface;

/**
 * The waiting dialog's retry button: the task ends, and handleResult starts a new NFC connect with
 * the task's network, or before any tag a new search that keeps waiting for the tag.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final WifiConnectTask task;

    RetryClickListener(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.retry = true;
        task.cancelled = true;
    }
}
