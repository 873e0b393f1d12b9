/*
 * Handles the select-to-transfer choice. It puts the adapter in 移动 mode, which starts a selection
 * holding the current item if there is one, and shows the save icon on the options button.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.ImageView;

/** Move option click listener */
class MoveOptionClickListener implements DialogInterface.OnClickListener {
    final ShowMoveOptionsRunnable owner;
    MoveOptionClickListener(ShowMoveOptionsRunnable showMoveOptionsRunnable) {
        this.owner = showMoveOptionsRunnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.owner.activity.adapter.setMode(ReviewMode.移动);
        ((ImageView) this.owner.activity.findViewById(R.id.image_options)).setImageResource(R.drawable.button_save);
    }
}
