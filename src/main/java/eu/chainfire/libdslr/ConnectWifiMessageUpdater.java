/*
 * Runnable posted through the task's handler that, if the dialog still exists, switches it to the
 * connecting step and names the network via displaySsid.
 */
package eu.chainfire.libdslr;

class ConnectWifiMessageUpdater implements Runnable {
     final WifiConnectTask task;

    ConnectWifiMessageUpdater(WifiConnectTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (task.progressDialog != null) {
            task.progressDialog.setMessage("连接Wi-Fi网络 ...\n\n" + task.activity.displaySsid(task.wifiConfig.SSID));
        }
    }
}
