/*
 * Handles the transfer-all choice. While the item loader is missing or unfinished it shows a
 * try-later message; otherwise it moves every item in the adapter.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Move all click listener */
class MoveAllClickListener implements DialogInterface.OnClickListener {
    final ShowMoveOptionsRunnable owner;
    MoveAllClickListener(ShowMoveOptionsRunnable showMoveOptionsRunnable) {
        this.owner = showMoveOptionsRunnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // A finished loader is required so the transfer does not act on a partial list.
        boolean ready = this.owner.activity.itemLoader != null && this.owner.activity.itemLoader.isFinished();
        if (!ready) {
            this.owner.activity.createDialogBuilder(this.owner.activity).setTitle(R.string.app_name).setMessage("加载中，请一分钟后重试").setNeutralButton(R.string.generic_ok, null).show().setCanceledOnTouchOutside(false);
        } else {
            // moveItems receives a new array holding every current adapter item, plus the flag
            // true.
            this.owner.activity.moveItems(this.owner.activity.adapter.getAllItems(), true);
        }
    }
}
