package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the live view filter picked from the list.
 */
class FilterSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "none", "exposure", "contrast", "peaking", "luminance", "channel" };

    final SettingItem owner;

    FilterSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
