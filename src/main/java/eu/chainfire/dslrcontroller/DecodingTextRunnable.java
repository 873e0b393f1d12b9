package eu.chainfire.dslrcontroller;

/** Shows the decoding status text */
class DecodingTextRunnable implements Runnable {
    final ReviewActivity preview;
    DecodingTextRunnable(ReviewActivity reviewActivity) {
        this.preview = reviewActivity;
    }
    @Override
    public void run() {
        // Changes a view, so it has to run on the UI thread.
        this.preview.statusText.setText("解码中 ...");
    }
}
