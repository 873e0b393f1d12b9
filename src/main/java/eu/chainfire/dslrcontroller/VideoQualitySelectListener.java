package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.BindingConnection;
import eu.chainfire.libdslr.CameraProperty;

/**
 * Sets the camera's video quality to the value at the picked position of the editor's list, and
 * the menu's row shows it at once.
 */
class VideoQualitySelectListener implements DialogInterface.OnClickListener {
    final SettingItem owner;
    private final BindingConnection connection;
    private final CameraProperty menu;

    VideoQualitySelectListener(SettingItem settingItem, BindingConnection connection, CameraProperty menu) {
        this.owner = settingItem;
        this.connection = connection;
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        connection.camera.setProperty(menu.code, menu.values[which].value);
        owner.activity.menuAdapter.notifyDataSetChanged();
    }
}
