package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the follow-shot timeout, in seconds.
 */
class FollowShotTimeoutSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "disabled", "30", "60", "120", "300" };

    final SettingItem owner;

    FollowShotTimeoutSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
