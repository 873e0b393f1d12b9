package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.BindingConnection;

/**
 * Stores a live view frame limit of 15 frames per second and applies it to a running live view.
 */
class FrameLimit15Listener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    FrameLimit15Listener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue("15");
        BindingConnection connection = owner.activity.getBindingConnection();
        if ((connection != null) && (connection.liveView != null)) {
            connection.liveView.setFrameLimit(15);
        }
    }
}
