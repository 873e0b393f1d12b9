package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.BindingConnection;

/**
 * Stores a live view frame limit of 30 frames per second and applies it to a running live view.
 */
class FrameLimit30Listener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    FrameLimit30Listener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue("30");
        BindingConnection connection = owner.activity.getBindingConnection();
        if ((connection != null) && (connection.liveView != null)) {
            connection.liveView.setFrameLimit(30);
        }
    }
}
