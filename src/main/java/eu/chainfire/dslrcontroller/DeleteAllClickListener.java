/*
 * Handles the delete-all choice of the delete options dialog. While the item loader is missing or
 * still running it shows a try-later message; otherwise it asks to confirm deleting every item in
 * the adapter.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Delete all click listener */
class DeleteAllClickListener implements DialogInterface.OnClickListener {
    final ShowDeleteOptionsRunnable owner;
    DeleteAllClickListener(ShowDeleteOptionsRunnable showDeleteOptionsRunnable) {
        this.owner = showDeleteOptionsRunnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Deleting everything needs the complete list, so a null or unfinished loader blocks the
        // action.
        boolean ready = this.owner.activity.itemLoader != null && this.owner.activity.itemLoader.isFinished();
        if (!ready) {
            this.owner.activity.createDialogBuilder(this.owner.activity).setTitle(R.string.app_name).setMessage("加载中，请一分钟后重试").setNeutralButton(R.string.generic_ok, null).show().setCanceledOnTouchOutside(false);
        } else {
            // The count is the adapter's size at this moment, and DeleteAllCallback is given this
            // listener for the confirmed step.
            this.owner.activity.confirmDeleteAll(this.owner.activity.adapter.getCount(), new DeleteAllCallback(this));
        }
    }
}
