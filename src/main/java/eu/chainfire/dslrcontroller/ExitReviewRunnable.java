package eu.chainfire.dslrcontroller;

/** Leaves review when its time after a capture, or the follow-shot timeout, is up */
class ExitReviewRunnable implements Runnable {
    final ReviewActivity activity;
    ExitReviewRunnable(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }
    @Override
    public void run() {
        this.activity.exitReview();
    }
}
