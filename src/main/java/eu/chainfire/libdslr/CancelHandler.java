package eu.chainfire.libdslr;

import android.net.wifi.WifiConfiguration;

/**
 * The screen's hold on its running connect task (activity.cancelHandler while the task's dialog
 * shows).
 */
public class CancelHandler {
    final WifiConnectTask task;

    CancelHandler(WifiConnectTask task) {
        super();
        this.task = task;
    }

    /** A tag's network: the task ends, and its handleResult retries as an NFC connect to it. */
    void retryNfc(WifiConfiguration wifiConfig) {
        task.wifiConfig = wifiConfig;
        task.retry = true;
        task.cancelled = true;
    }
}
