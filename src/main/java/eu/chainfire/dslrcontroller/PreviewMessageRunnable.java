package eu.chainfire.dslrcontroller;

/**
 * Puts message into the depth-of-field dialog, on the UI thread.
 */
class PreviewMessageRunnable implements Runnable {
    final PreviewTask task;
    String message = null;

    PreviewMessageRunnable(PreviewTask t) {
        task = t;
    }

    @Override
    public void run() {
        task.progressDialog.setMessage(message);
    }
}
