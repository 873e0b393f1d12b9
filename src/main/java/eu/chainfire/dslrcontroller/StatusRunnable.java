package eu.chainfire.dslrcontroller;

/**
 * Puts message into the run's progress dialog, on the UI thread.
 */
class StatusRunnable implements Runnable {
    final TimeLapseCapture capture;
    String message = null;

    StatusRunnable(TimeLapseCapture tlc) {
        capture = tlc;
    }

    @Override
    public void run() {
        if (capture.progressDialog != null) {
            capture.progressDialog.setMessage(message);
        }
    }
}
