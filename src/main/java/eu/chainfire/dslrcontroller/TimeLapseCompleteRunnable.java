package eu.chainfire.dslrcontroller;

/**
 * Posted when a run ends well (or is stopped): opens the review when doReview is set.
 */
class TimeLapseCompleteRunnable implements Runnable {
    final TimeLapseActivity activity;
    private final boolean doReview;

    TimeLapseCompleteRunnable(TimeLapseActivity act, boolean review) {
        activity = act;
        doReview = review;
    }

    @Override
    public void run() {
        if (doReview) {
            activity.openReview();
        }
    }
}
