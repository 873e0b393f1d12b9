package eu.chainfire.dslrcontroller;

/**
 * An HDR shot failed before any frame. It ends the wait of TimeLapseCapture.takeShot.
 */
class DoneCallback implements Runnable {
    final TimeLapseCapture capture;

    DoneCallback(TimeLapseCapture tlc) {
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
