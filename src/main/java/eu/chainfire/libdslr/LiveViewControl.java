/*
 * start and stop are synchronized, and start always calls stop first, so only the newest fetch
 * thread keeps looping: run continues only while the thread field names it. The delivering flag
 * couples that thread to the handler, so a new frame is fetched only after the last onFrame
 * returns. No frame is fetched while camera.capturing is set.
 */
package eu.chainfire.libdslr;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Live view of one camera: turns it on and off (0xD1B1), sets its resolution (0xD1B3), and while
 * started with a LiveViewCallback fetches frames (0x9201) on a thread, at most frameLimit per
 * second, delivering each on the handler once the previous one has been taken.
 */
public class LiveViewControl implements Runnable {
    private final PtpDevice camera;
    private final int connectionId;
    private volatile Handler handler = null;
    private volatile LiveViewCallback callback = null;
    private volatile Thread thread = null;
    private volatile int frameLimit = 15;
    private volatile boolean delivering = false;

    public LiveViewControl(PtpDevice camera, int connectionId) {
        this.camera = camera;
        this.connectionId = connectionId;
    }

    public synchronized void start(Handler handler, Object owner) {
        stop();
        this.handler = handler;
        setState(LiveViewOption.开);
        // An owner that is not a LiveViewCallback gets live view switched on, but no fetch thread.
        if (owner instanceof LiveViewCallback) {
            callback = (LiveViewCallback) owner;
            delivering = false;
            thread = new Thread(this, "LiveView");
            thread.start();
        }
    }

    public synchronized void stop() {
        Thread running = thread;
        thread = null;
        callback = null;
        // Skips the join on the fetch thread itself, as when onFrame calls stop without a handler.
        if ((running != null) && (running != Thread.currentThread())) {
            running.interrupt();
            try {
                running.join(2000);
            } catch (InterruptedException e) {
            }
        }
        setState(LiveViewOption.关);
    }

    public boolean setState(LiveViewOption state) {
        return camera.setProperty(0xD1B1L, (state == LiveViewOption.关) ? 0L : 1L);
    }

    public boolean setResolution(LiveViewOption resolution) {
        // 高 gives 2, 中 gives 1, and any other option gives 0.
        long value = (resolution == LiveViewOption.高) ? 2L : ((resolution == LiveViewOption.中) ? 1L : 0L);
        return camera.setProperty(0xD1B3L, value);
    }

    public void setFrameLimit(int fps) {
        // Floors at 1, so 1000 / frameLimit in run cannot divide by zero.
        frameLimit = Math.max(1, fps);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4 * 1024 * 1024];
        while (thread == Thread.currentThread()) {
            long start = SystemClock.elapsedRealtime();
            if (!delivering && !camera.capturing) {
                int length = camera.connection.transact(0x9201, new long[0], buffer, buffer.length, null, 0);
                // A frame needs more than its 6-byte header. -1 ends the loop, and any other short
                // result waits for the next period.
                if (length > 6) {
                    deliver(new LiveViewFrame(buffer, length));
                } else if (length == -1) {
                    break;
                }
            }
            // This is the rest of the frame period: at 15 fps with 20 ms spent, 1000 / 15 - 20 =
            // 46 ms. The sleep is never under 5 ms.
            long wait = 1000 / frameLimit - (SystemClock.elapsedRealtime() - start);
            try {
                Thread.sleep(Math.max(5, wait));
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void deliver(final LiveViewFrame frame) {
        final LiveViewCallback target = callback;
        if (target == null) {
            return;
        }
        delivering = true;
        Runnable delivery = () -> {
            try {
                target.onFrame(connectionId, frame);
            } finally {
                // Cleared in finally, so a throwing onFrame cannot stop fetching for good.
                delivering = false;
            }
        };
        if (handler == null) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }
}
