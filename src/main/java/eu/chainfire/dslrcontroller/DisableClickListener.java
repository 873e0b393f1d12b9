/*
 * Dialog button handler that stores "disabled" as the owning SettingItem's value, then applies the
 * setting to the camera with false.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

class DisableClickListener implements DialogInterface.OnClickListener {

	final SettingItem owner;
	
	DisableClickListener(SettingItem item) {
		this.owner = item;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.owner.saveValue("disabled");
		this.owner.applyCameraSetting(false);
	}

}
