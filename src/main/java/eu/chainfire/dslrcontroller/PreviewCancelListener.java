/*
 * When the depth-of-field dialog is cancelled, marks its PreviewTask as cancelled, writing the
 * flag while holding the monitor of the task's context.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * Back on the depth-of-field dialog ends the preview.
 */
class PreviewCancelListener implements DialogInterface.OnCancelListener {
    final PreviewTask task;

    PreviewCancelListener(PreviewTask t) {
        task = t;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        synchronized (task.context) {
            task.cancelled = true;
        }
    }
}
