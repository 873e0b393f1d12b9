package eu.chainfire.dslrcontroller;

/**
 * The HDR shot of a focus bracket step stopped after some of its exposures: the step failed.
 * Ends FocusBracketCapture.captureShot's wait.
 */
class OnRetakeRunnable implements Runnable {
	final FocusBracketCapture capture;

	OnRetakeRunnable(FocusBracketCapture capture) {
		this.capture = capture;
	}

	@Override
	public void run() {
		synchronized (capture.lock) {
			capture.captureDone = true;
			capture.captureFailed = true;
		}
	}
}
