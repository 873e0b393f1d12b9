/*
 * A click on any dialog button this listener is attached to marks the PreviewTask cancelled,
 * writing the flag under the task context's monitor.
 */
package eu.chainfire.dslrcontroller;

import android.content.DialogInterface;

/**
 * OK on the depth-of-field dialog ends the preview.
 */
class PreviewOkListener implements DialogInterface.OnClickListener {
    final PreviewTask task;

    PreviewOkListener(PreviewTask t) {
        task = t;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (task.context) {
            task.cancelled = true;
        }
    }
}
