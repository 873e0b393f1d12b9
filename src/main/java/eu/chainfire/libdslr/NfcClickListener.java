package eu.chainfire.libdslr;

import android.content.DialogInterface;

/**
 * The connect dialog's NFC button: the task now waits for a tag (it stays alive after a failed
 * search), the dialog comes back saying so, and the screen listens for tags.
 */
class NfcClickListener implements DialogInterface.OnClickListener {
    final WifiConnectTask task;

    NfcClickListener(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        task.waitingForNfc = true;
        task.showProgressDialog();
        task.activity.setNfcWaiting(true);
    }
}
