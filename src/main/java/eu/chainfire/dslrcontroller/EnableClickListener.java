/*
 * Dialog button handler that stores "enabled" as the owning SettingItem's value, then applies the
 * setting to the camera with true.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class EnableClickListener implements DialogInterface.OnClickListener {

	final SettingItem owner;
	
	EnableClickListener(SettingItem item) {
		this.owner = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.saveValue("enabled");
		this.owner.applyCameraSetting(true);
	}

}
