/*
 * Shows the capture error message through the activity with no follow-up runnable passed to
 * showError.
 */
package eu.chainfire.dslrcontroller;

class CaptureErrorRunnable2 implements Runnable {
    final TimeLapseActivity activity;
    CaptureErrorRunnable2(TimeLapseActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        activity.showError("拍摄时发生错误", null);
    }
}
