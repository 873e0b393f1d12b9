/*
 * Reaches the review screen through the listener that opened the confirm dialog, then passes the
 * whole grid's item list to its delete in a single call.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Confirmed delete all: deletes every item in the grid */
class DeleteAllCallback implements DialogInterface.OnClickListener {
    final DeleteAllClickListener owner;
    DeleteAllCallback(DeleteAllClickListener deleteAllClickListener) {
        this.owner = deleteAllClickListener;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        ReviewActivity activity = this.owner.owner.activity;
        activity.deleteItems(activity.adapter.getAllItems());
    }
}
