package eu.chainfire.dslrcontroller;

/**
 * The HDR shot of a focus bracket step took no exposure: the step failed.
 * Ends FocusBracketCapture.captureShot's wait.
 */
class OnFailureRunnable implements Runnable {
	final FocusBracketCapture capture;

	OnFailureRunnable(FocusBracketCapture capture) {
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
