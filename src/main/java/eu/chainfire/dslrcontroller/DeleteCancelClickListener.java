package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Cancel of the delete dialog: the task stops after the file being deleted */
class DeleteCancelClickListener implements DialogInterface.OnClickListener {
    final DeleteFilesTask task;
    DeleteCancelClickListener(DeleteFilesTask deleteFilesTask) {
        this.task = deleteFilesTask;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.task.cancel(false);
    }
}
