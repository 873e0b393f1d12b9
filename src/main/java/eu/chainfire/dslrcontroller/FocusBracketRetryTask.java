package eu.chainfire.dslrcontroller;

/**
 * Shows the capture error; retryAction, the run's completion, runs when the user closes it.
 */
class FocusBracketRetryTask implements Runnable {
    final FocusBracketActivity activity;
    private final Runnable retryAction;

    FocusBracketRetryTask(FocusBracketActivity activity, Runnable retryAction) {
        this.activity = activity;
		this.retryAction = retryAction;
    }

	@Override
    public void run() {
        activity.showError("拍摄时出错", retryAction);
    }
}
