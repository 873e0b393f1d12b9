package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores whether live view starts with the screen.
 */
class StartupLiveViewSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "disabled", "enabled" };

    final SettingItem owner;

    StartupLiveViewSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
