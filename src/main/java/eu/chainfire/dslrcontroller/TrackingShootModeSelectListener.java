package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Stores the follow-shot mode picked: 0 full screen, 1 info, 2 review (the list's order), and starts
 * follow-shot in it.
 */
class TrackingShootModeSelectListener implements DialogInterface.OnClickListener {
    final SettingItemClickListener parent;

    TrackingShootModeSelectListener(SettingItemClickListener settingItemClickListener) {
        this.parent = settingItemClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.activity.prefs.edit().putString("followshot_mode", String.valueOf(which)).commit();
        parent.activity.startFollowShot(false);
    }
}
