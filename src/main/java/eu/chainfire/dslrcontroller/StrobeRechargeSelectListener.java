package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the strobe recharge wait between shots, in seconds.
 */
class StrobeRechargeSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "0", "3", "5", "7", "10", "15", "20", "25", "30" };

    final SettingItem owner;

    StrobeRechargeSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
