package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores how the continuous capture button works.
 */
class ContCapButtonSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "switch", "hold" };

    final SettingItem owner;

    ContCapButtonSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
