package eu.chainfire.dslrcontroller;

/**
 * Runs when a focus bracket has finished (and after the error dialog of a run that stopped part
 * way): opens review when doReview is set.
 */
class FocusBracketListener implements Runnable {
	final FocusBracketActivity activity;
	private final boolean doReview;

	FocusBracketListener(FocusBracketActivity activity, boolean doReview) {
		this.activity = activity;
		this.doReview = doReview;
	}

	@Override
	public void run() {
		if (doReview) {
			activity.openReview();
		}
	}
}
