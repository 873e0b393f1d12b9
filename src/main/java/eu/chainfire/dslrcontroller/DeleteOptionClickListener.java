/*
 * Handles the select-to-delete choice. It puts the adapter in 删除 mode, which starts a selection
 * holding the current item if there is one, and shows the trash icon on the options button.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.ImageView;

/** Delete option click listener */
class DeleteOptionClickListener implements DialogInterface.OnClickListener {
    final ShowDeleteOptionsRunnable owner;
    DeleteOptionClickListener(ShowDeleteOptionsRunnable showDeleteOptionsRunnable) {
        this.owner = showDeleteOptionsRunnable;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.owner.activity.adapter.setMode(ReviewMode.删除);
        ((ImageView) this.owner.activity.findViewById(R.id.image_options)).setImageResource(R.drawable.button_trash);
    }
}
