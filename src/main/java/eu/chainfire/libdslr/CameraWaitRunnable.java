package eu.chainfire.libdslr;

/**
 * Posted while waiting for the camera session to reach the screen.
 */
class CameraWaitRunnable implements Runnable {
    final WifiConnectTask task;

    CameraWaitRunnable(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage("等待相机 ...");
        }
    }
}
