package eu.chainfire.dslrcontroller;

/**
 * An HDR shot failed after some of its frames. It ends the wait of TimeLapseCapture.takeShot.
 */
class ErrorCallback implements Runnable {
    final TimeLapseCapture capture;

    ErrorCallback(TimeLapseCapture tlc) {
        capture = tlc;
    }

    @Override
    public void run() {
        synchronized (capture.lock) {
            capture.captureDone = true;
            capture.captureFailed = true;
        }
    }
}
