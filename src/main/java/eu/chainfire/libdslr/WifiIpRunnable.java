package eu.chainfire.libdslr;

/**
 * Posted once the NFC network is joined, while waiting for its address.
 */
class WifiIpRunnable implements Runnable {
    final WifiConnectTask task;

    WifiIpRunnable(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage("获取IP地址 ...");
        }
    }
}
