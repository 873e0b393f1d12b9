package eu.chainfire.dslrcontroller;

/**
 * Shows message in the focus bracket progress dialog. Posted to the UI thread by
 * FocusBracketCapture.showStatus.
 */
class StatusMessageRunnable implements Runnable {
	final FocusBracketCapture capture;
	String message = null;

	StatusMessageRunnable(FocusBracketCapture capture) {
		this.capture = capture;
	}

	@Override
	public void run() {
		if (capture.progressDialog != null) {
			capture.progressDialog.setMessage(message);
		}
	}
}
