/*
 * Shows a capture-error message through the activity and passes the stored callback to showError
 * along with it.
 */
package eu.chainfire.dslrcontroller;

class CaptureErrorWithCallback implements Runnable {
	final HDRActivity activity;
	private final Runnable callback;
	
	CaptureErrorWithCallback(HDRActivity activity, Runnable callback) {
		this.activity = activity;
		this.callback = callback;
	}
		
	@Override
	public void run() {
		activity.showError("拍摄时发生错误.", callback);
	}
}
