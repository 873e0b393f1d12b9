package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the live view mirroring picked from the list.
 */
class MirroringSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "disabled", "x", "y", "x_y" };

    final SettingItem owner;

    MirroringSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
