/*
 * Runs the connect once more as a fresh WifiConnectTask on the old task's activity, through
 * startWithConfig with the captured arguments and nfc flag.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

/** restartTask of startWithConfig(): the same connect again, with its nfc flag and network. */
class WifiTaskNfcFlag implements Runnable {
    final WifiConnectTask task;
    private final Context context;
    private final CameraSession session;
    private final Handler handler;
    private final CameraCallback callback;
    private final boolean nfc;

    WifiTaskNfcFlag(WifiConnectTask task, Context context, CameraSession session, Handler handler, CameraCallback callback, boolean nfc) {
        super();
        this.task = task;
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.callback = callback;
        this.nfc = nfc;
    }

    @Override
    public void run() {
        // wifiConfig is read from the old task when this runs, not when it was built, so a later
        // change to it is used.
        new WifiConnectTask(task.activity).startWithConfig(context, session, handler, callback, nfc, task.wifiConfig);
    }
}
