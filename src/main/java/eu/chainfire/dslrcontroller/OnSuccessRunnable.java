package eu.chainfire.dslrcontroller;

/**
 * The HDR shot of a focus bracket step finished: the step is done.
 * Ends FocusBracketCapture.captureShot's wait.
 */
class OnSuccessRunnable implements Runnable {
	final FocusBracketCapture capture;

	OnSuccessRunnable(FocusBracketCapture capture) {
		this.capture = capture;
	}

	@Override
	public void run() {
		synchronized (capture.lock) {
			capture.captureDone = true;
			capture.captureFailed = false;
		}
	}
}
