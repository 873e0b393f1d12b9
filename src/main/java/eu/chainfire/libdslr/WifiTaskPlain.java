/*
 * Runs the connect once more as a fresh WifiConnectTask on the old task's activity, through start
 * with the captured context, session, handler and callback.
 */
package eu.chainfire.libdslr;

import android.content.Context;
import android.os.Handler;

/** restartTask of start(): the same connect again, as a new task. */
class WifiTaskPlain implements Runnable {
    final WifiConnectTask task;
    private final Context context;
    private final CameraSession session;
    private final Handler handler;
    private final CameraCallback callback;

    WifiTaskPlain(WifiConnectTask task, Context context, CameraSession session, Handler handler, CameraCallback callback) {
        super();
        this.task = task;
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only the activity comes from the old task; unlike the other restart runnables, no
        // network is handed on.
        new WifiConnectTask(task.activity).start(context, session, handler, callback);
    }
}
