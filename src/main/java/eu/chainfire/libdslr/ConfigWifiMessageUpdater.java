/*
 * Runnable posted through the task's handler that, if the task's progress dialog exists, switches
 * its text to the Wi-Fi configuration step.
 */
package eu.chainfire.libdslr;

class ConfigWifiMessageUpdater implements Runnable {
     final WifiConnectTask task;

    ConfigWifiMessageUpdater(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage("配置WI-FI网络 ...");
        }
    }
}
