/*
 * Handles the OK button of the bulb-duration dialog that ModeSelectClickListener builds. It parses
 * the typed number of milliseconds and, only if it is positive, saves it and replaces the current
 * screen with HDRActivity for the chosen mode. Otherwise it shows an error and stays on the
 * current screen.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class BulbDurationClickListener implements DialogInterface.OnClickListener {
    final ModeSelectClickListener parent;
    private final EditText input;
    private final int mode;
    BulbDurationClickListener(ModeSelectClickListener modeSelectClickListener, EditText input, int mode) {
        this.parent = modeSelectClickListener;
        this.input = input;
        this.mode = mode;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        int ms = 0;
        try {
            // Decimal, so "010" is 10. Empty input, non-numeric input or int overflow leaves 0,
            // which is rejected below.
            ms = Integer.parseInt(input.getText().toString());
        } catch (Exception e) {
        }
        // Zero, negative numbers and unparsable text all fail this check. For example, "-5" parses
        // but is rejected.
        if (ms > 0) {
            // Storing "bulbms" means the next dialog pre-fills with this value. This key is also
            // read and written by the time-lapse dialog.
            parent.activity.prefs.edit().putString("bulbms",
                    String.valueOf(ms)).commit();
            parent.activity.startActivity(
                    HDRActivity.createWithBulbMs(
                            this.mode,
                            ms,
                            parent.activity.getDeviceState()));
            // Zero-duration transitions are requested around finish() as well as after
            // startActivity. This way neither the new activity nor the closing one animates.
            parent.activity.overridePendingTransition(0, 0);
            parent.activity.finish();
            parent.activity.overridePendingTransition(0, 0);
        } else {
            parent.activity.showMessage("毫秒数无效!", false);
        }
    }
}
