package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the focus pull step size.
 */
class FocusPullSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "75", "100", "125", "150", "175", "200", "225", "250" };

    final SettingItem owner;

    FocusPullSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
