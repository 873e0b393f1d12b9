package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores where captured images go: the camera only, also the phone, or also the phone for JPEGs only.
 */
class StorageLocationSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "camera", "both", "both_jpeg" };

    final SettingItem owner;

    StorageLocationSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
