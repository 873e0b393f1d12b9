package eu.chainfire.dslrcontroller;

/**
 * An HDR shot of the run finished well. It ends the wait of TimeLapseCapture.takeShot.
 */
class ProgressCallback implements Runnable {
    final TimeLapseCapture capture;

    ProgressCallback(TimeLapseCapture tlc) {
        capture = tlc;
    }

    @Override
    public void run() {
        synchronized (capture.lock) {
            capture.captureDone = true;
            capture.captureFailed = false;
        }
    }
}
