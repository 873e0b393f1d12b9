package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/** Which files of each item to move: all of them (mask 7) or only the primary (JPEG) file (mask 1) */
class MoveFileTypeListener implements DialogInterface.OnClickListener {
    final ReviewActivity activity;
    private final ReviewItem[] items;
    MoveFileTypeListener(ReviewActivity reviewActivity, ReviewItem[] reviewItems) {
        this.activity = reviewActivity;
        this.items = reviewItems;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.activity.startMove(this.items, which == 0 ? 7 : 1);
    }
}
