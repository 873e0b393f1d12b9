package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the image review setting after a capture (a time in seconds, or disabled).
 */
class ImageReviewSelectListener implements DialogInterface.OnClickListener {
    /** The stored values, in the order of the editor's list. */
    private static final String[] VALUES = new String[] { "disabled", "0", "2", "4", "8", "15", "30" };

    final SettingItem owner;

    ImageReviewSelectListener(SettingItem settingItem) {
        this.owner = settingItem;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(VALUES[which]);
    }
}
