package eu.chainfire.libdslr;

/**
 * Posted while the NFC connect waits for WiFi to be switched on.
 */
class WifiEnableRunnable implements Runnable {
    final WifiConnectTask task;

    WifiEnableRunnable(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage("启用WI-FI ...");
        }
    }
}
