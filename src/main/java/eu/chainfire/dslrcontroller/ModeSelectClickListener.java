/*
 * Handles a choice in the mode list dialog. The position chosen is looked up in the modes array.
 * Mode 3 first opens a number dialog for a bulb duration, which BulbDurationClickListener then
 * handles. Any other mode starts HDRActivity at once and closes the current activity.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

class ModeSelectClickListener implements DialogInterface.OnClickListener {
    final LiveViewActivity activity;
    private final int[] modes;

    ModeSelectClickListener(LiveViewActivity activity, int[] modes) {
        this.activity = activity;
        this.modes = modes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The modes array must line up with the dialog's items, so that which is a valid index
        // into it.
        final int selectedMode = this.modes[which];
        if (selectedMode != 3) {
            activity.startActivity(HDRActivity.createIntent(selectedMode, activity.getDeviceState()));
            activity.overridePendingTransition(0, 0);
            activity.finish();
            activity.overridePendingTransition(0, 0);
        } else {
            final EditText input = new EditText(activity.context);
            // Pre-fills the last saved "bulbms" value, or "1000" the first time. Because the text
            // is all selected, typing replaces it.
            input.setText(activity.prefs.getString("bulbms", "1000"));
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.selectAll();
            // Cancel has no listener and only closes the dialog. Touching outside does not close
            // it.
            activity.createDialogBuilder(activity.context)
                    .setView(input)
                    .setTitle("B门毫秒")
                    .setPositiveButton("OK", new BulbDurationClickListener(this, input, selectedMode))
                    .setNegativeButton("取消", null)
                            .show().setCanceledOnTouchOutside(false);
        }
    }

}
