/*
 * Handles the OK button of a time-lapse duration dialog. It parses a positive number of
 * milliseconds, saves it and replaces the live view with TimeLapseActivity. Input that is not
 * positive only shows an error.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class TimeLapseDurationClickListener implements DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final EditText input;

    TimeLapseDurationClickListener(LiveViewActivity act, EditText input) {
        activity = act;
        this.input = input;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        int ms = 0;
        try {
            // If the text is empty, not numeric or too large, ms stays at 0 and takes the error
            // branch.
            ms = Integer.parseInt(input.getText().toString());
        } catch (Exception e) {
        }
        if (ms > 0) {
            // Shares the "bulbms" key with the bulb dialog, so each dialog pre-fills with
            // whichever value was saved last.
            activity.prefs.edit().putString("bulbms",
                    String.valueOf(ms)).commit();
            activity.startActivity(TimeLapseActivity.createWithBulbMs(ms, activity.getDeviceState()));
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            activity.showMessage("毫秒数无效!", false);
        }
    }
}
