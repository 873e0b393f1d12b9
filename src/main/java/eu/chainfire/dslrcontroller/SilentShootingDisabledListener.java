/*
 * Saves "disabled" to the setting item it was built for when its dialog is clicked.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores silent shooting off.
 */
class SilentShootingDisabledListener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    SilentShootingDisabledListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is ignored, so any click routed here stores the same value.
        owner.saveValue("disabled");
    }
}
