/*
 * Runnable that sets the review activity's status text to the decoding message; it touches a view,
 * so it must run on the UI thread.
 */
package eu.chainfire.dslrcontroller;

/** Shows the decoding status text */
class DecodingTextRunnable implements Runnable {
    final ReviewActivity activity;
    DecodingTextRunnable(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }
    @Override
    public void run() {
        this.activity.statusText.setText("解码中 ...");
    }
}
