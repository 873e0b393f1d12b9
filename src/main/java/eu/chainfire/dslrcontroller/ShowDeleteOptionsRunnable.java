/*
 * Runnable that shows the delete choice dialog. The positive button goes to
 * DeleteAllClickListener, the neutral button to DeleteOptionClickListener, and the negative button
 * just closes it; touching outside does not dismiss it.
 */
package eu.chainfire.dslrcontroller;

/** Asks whether to delete all images or select the ones to delete */
class ShowDeleteOptionsRunnable implements Runnable {
    final ReviewActivity activity;
    ShowDeleteOptionsRunnable(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }
    @Override
    public void run() {
        this.activity.createDialogBuilder(this.activity).setTitle(R.string.app_name).setMessage("选择删除还是全部删除 ?").setPositiveButton("全部删除", new DeleteAllClickListener(this)).setNeutralButton("选择删除", new DeleteOptionClickListener(this)).setNegativeButton(R.string.generic_cancel, null).show().setCanceledOnTouchOutside(false);
    }
}
