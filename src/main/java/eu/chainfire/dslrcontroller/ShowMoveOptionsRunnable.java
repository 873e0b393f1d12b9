/*
 * Runnable that shows the transfer choice dialog. The positive button goes to
 * MoveAllClickListener, the neutral button to MoveOptionClickListener, and the negative button
 * just closes it; touching outside does not dismiss it.
 */
package eu.chainfire.dslrcontroller;

/** Asks whether to transfer all images or select the ones to transfer */
class ShowMoveOptionsRunnable implements Runnable {
    final ReviewActivity activity;
    ShowMoveOptionsRunnable(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }
    @Override
    public void run() {
        this.activity.createDialogBuilder(this.activity).setTitle(R.string.app_name).setMessage("选择传送还是全部传送?").setPositiveButton("全部传送", new MoveAllClickListener(this)).setNeutralButton("选择传送", new MoveOptionClickListener(this)).setNegativeButton(R.string.generic_cancel, null).show().setCanceledOnTouchOutside(false);
    }
}
