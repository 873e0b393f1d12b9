package eu.chainfire.dslrcontroller;

/**
 * Shows the capture error with a null action, so closing it runs nothing.
 */
class FocusBracketErrorTask implements Runnable {
    final FocusBracketActivity activity;

    FocusBracketErrorTask(FocusBracketActivity activity) {
        this.activity = activity;
    }

	@Override
    public void run() {
        activity.showError("拍摄时出错", null);
    }
}
