package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.BindingConnection;

/**
 * Stores a live view frame limit of 24 frames per second and applies it to a running live view.
 */
class FrameLimit24Listener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    FrameLimit24Listener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue("24");
        BindingConnection connection = owner.activity.getBindingConnection();
        if ((connection != null) && (connection.liveView != null)) {
            connection.liveView.setFrameLimit(24);
        }
    }
}
