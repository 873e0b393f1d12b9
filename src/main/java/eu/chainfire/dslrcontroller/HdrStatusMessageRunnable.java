package eu.chainfire.dslrcontroller;

/**
 * Shows message in the HDR progress dialog. Posted to the UI thread by HdrCapture.showStatus.
 */
class HdrStatusMessageRunnable implements Runnable {
	final HdrCapture capture;
	String message = null;

	HdrStatusMessageRunnable(HdrCapture capture) {
		this.capture = capture;
	}

	@Override
	public void run() {
		if (capture.progressDialog != null) {
			capture.progressDialog.setMessage(message);
		}
	}
}
