/*
 * Handles the start button of the bulb-duration dialog: it reads a millisecond count from the
 * shared EditText. A positive count is saved under "bulbms", bulb capture is marked active and
 * prepared, and a timed bulb capture starts on the bound camera; otherwise an error message is
 * shown.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class BulbDurationClickListener2 implements DialogInterface.OnClickListener {
	
	final SettingItemClickListener parent;
	
	BulbDurationClickListener2(SettingItemClickListener settingItemClickListener, EditText input) {
		parent = settingItemClickListener;
		this.input = input;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		int ms = 0;
    	// Decimal, so "010" means 10 ms. Unparsable text leaves 0, which is rejected below.
    	try { ms = Integer.parseInt(input.getText().toString()); } catch(Exception e) {}
    	
    	if (ms > 0) {
        	// The saved text becomes the prefilled value the next time the dialog opens.
        	parent.activity.prefs.edit().putString("bulbms", String.valueOf(ms)).commit();
        	parent.activity.bulbActive = true;
        	parent.activity.prepareBulbCapture();
        	parent.activity.bindingConnection.camera.captureBulb(ms);

    	} else {
    		parent.activity.showMessage("毫秒数不合法!", false);
    	}
	}

	private final EditText input;

}
