package eu.chainfire.dslrcontroller;

/**
 * Runs when an HDR bracket has finished (and after the error dialog of a bracket that stopped part
 * way): opens review when doReview is set.
 */
class HdrCompleteRunnable implements Runnable {
	final HDRActivity activity;
	private final boolean doReview;

	HdrCompleteRunnable(HDRActivity activity, boolean doReview) {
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
