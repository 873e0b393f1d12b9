package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores how the bulb capture button works.
 */
class BulbCapButtonSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "switch", "hold" };

    final SettingItem owner;

    BulbCapButtonSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
