package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

import eu.chainfire.libdslr.LiveViewOption;

class HighPresetClickListener implements DialogInterface.OnClickListener {

	final SettingItem owner;
	
	HighPresetClickListener(SettingItem item) {
		this.owner = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Saves the preset, then sets the value between LiveViewOption.关 and LiveViewOption.开 state
		// changes; keep that order.
		this.owner.saveValue("high");
		this.owner.activity.getBindingConnection().liveView.setState(LiveViewOption.关);
		this.owner.activity.getBindingConnection().liveView.setResolution(LiveViewOption.高);
		this.owner.activity.getBindingConnection().liveView.setState(LiveViewOption.开);
	}

}
