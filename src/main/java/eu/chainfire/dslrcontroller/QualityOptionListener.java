/*
 * Dialog choice that only stores "quality" through the owning SettingItem; unlike the resolution
 * handlers it makes no live-view calls.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class QualityOptionListener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    QualityOptionListener(SettingItem settingItem){
        this.owner = settingItem;
    }

     @Override
     public void onClick(DialogInterface dialog, int option) {
        owner.saveValue("quality");
    }
}
