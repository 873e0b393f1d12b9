/*
 * Shows the capture error message through the activity, passing the given runnable on to showError
 * along with it.
 */
package eu.chainfire.dslrcontroller;

class CaptureErrorRetryRunnable implements Runnable {
    final TimeLapseActivity activity;
    private final Runnable runnable;
    CaptureErrorRetryRunnable(TimeLapseActivity act, Runnable run) {
        activity = act;
        runnable = run;
    }

    @Override
    public void run() {
        activity.showError("拍摄时发生错误.", runnable);
    }
}
