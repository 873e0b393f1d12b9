package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.SettingLevel;

class HighPresetClickListener implements DialogInterface.OnClickListener {

	final SettingItem owner;
	
	HighPresetClickListener(SettingItem item) {
		this.owner = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Saves the preset, then sets the value between SettingLevel.关 and SettingLevel.开 state
		// changes; keep that order.
		this.owner.saveValue("高");
		this.owner.activity.getController().camera.setState(SettingLevel.关);
		this.owner.activity.getController().camera.setValue(SettingLevel.高);
		this.owner.activity.getController().camera.setState(SettingLevel.开);
	}

}
