/*
 * Shows a fixed capture-error message through the activity, with no follow-up action.
 */
package eu.chainfire.dslrcontroller;

class CaptureErrorRunnable implements Runnable {
	final HDRActivity activity;
	
	CaptureErrorRunnable(HDRActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.showError("拍摄时发生错误", null);
	}
}
