/*
 * Handles the choice of resolution 低. It stores "low" through the owning SettingItem, then sets
 * the live view state to 关, applies resolution 低 and sets the state back to 开.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.LiveViewOption;

class LowOptionListener implements DialogInterface.OnClickListener {
    final SettingItem owner;

    LowOptionListener(SettingItem settingItem){
        this.owner = settingItem;
    }

     @Override
     public void onClick(DialogInterface dialog, int option) {
        owner.saveValue("low");
        owner.activity.getBindingConnection().liveView.setState(LiveViewOption.关);
        owner.activity.getBindingConnection().liveView.setResolution( LiveViewOption.低);
        owner.activity.getBindingConnection().liveView.setState(LiveViewOption.开);
    }
}
