package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.StorageLocation;

/**
 * Stores the id of the local folder picked; the list has the same order as paths.
 */
class StorageLocationPathSelectListener implements DialogInterface.OnClickListener {
    final SettingItem owner;
    private final StorageLocation[] paths;

    StorageLocationPathSelectListener(SettingItem settingItem, StorageLocation[] paths) {
        this.owner = settingItem;
        this.paths = paths;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.saveValue(paths[which].getId());
    }
}
