/*
 * Reads the typed number when the input dialog's button is pressed, then either forwards it to the
 * callback or reports a format error.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.widget.EditText;

class TimeInputDialogListener implements DialogInterface.OnClickListener {
    final TimeLapseActivity activity;
    private final EditText text;
    private final IntegerInputCallback callback;

    TimeInputDialogListener(TimeLapseActivity act, EditText t, IntegerInputCallback cb) {
        activity = act;
        text = t;
        callback = cb;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int value = 0;
        try {
            // Read as decimal, so a leading 0 as in "0930" is allowed.
            value = Integer.parseInt(text.getText().toString());
        } catch (Exception e) {
        }
        // Unparsable text leaves value at 0, so empty, non-numeric, zero and negative input all
        // show the error. For example, "930" passes 930 on, while "abc" never reaches the
        // callback. No hhmm range check is made here.
        if (value > 0) {
            callback.onValue(value);
        } else {
            activity.showError("时间格式错误");
        }
    }
}
