/*
 * Cancel button handler for the move progress dialog: it swaps in a non-cancelable waiting dialog
 * and asks the move task to stop once its current work is done.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Cancel current file click listener */
class CancelCurrentFileClickListener implements DialogInterface.OnClickListener {
    final MoveFilesTask task;
    CancelCurrentFileClickListener(MoveFilesTask moveFilesTask) {
        this.task = moveFilesTask;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // The new dialog is stored in the task's field, so onMoveFinished, reached through
        // onCancelled, dismisses this one when the task ends.
        this.task.progressDialog = this.task.activity.createProgressDialog(this.task.activity);
        this.task.progressDialog.setMessage("等待当前文件完成 ...");
        this.task.progressDialog.setCancelable(false);
        this.task.progressDialog.setIndeterminate(true);
        this.task.progressDialog.show();
        this.task.progressDialog.setCanceledOnTouchOutside(false);
        // cancel(false) does not interrupt the running transfer. moveFiles checks isCancelled only
        // after all selected objects of the current item are moved, so the waiting dialog stays up
        // until then.
        this.task.cancel(false);
    }
}
