package eu.chainfire.libdslr;

/**
 * One per connection of the service: makes the PtpDevice, opens its PTP session, starts its
 * event monitor and hands the camera to the binder; then watches the link until it closes or the
 * service stops the thread. A thread whose connection cannot give a session closes it and ends.
 */
public class PTPServiceThread implements Runnable {
    private PTPService service = null;
    private CameraFinder finder = null;
    private int connectionId = -1;
    private volatile Thread thread = null;
    private PtpEventMonitor monitor = null;
    // set by CameraSession.onThreadCreated before the thread starts
    volatile CameraSession session = null;
    volatile long unbindTime = 0;

    void init(PTPService service, int connectionId, CameraFinder finder) {
        this.service = service;
        this.connectionId = connectionId;
        this.finder = finder;
    }

    public int getConnectionId() {
        return connectionId;
    }

    synchronized void start() {
        thread = new Thread(this, "PTPServiceThread-" + connectionId);
        thread.start();
    }

    /** Ends the thread and its event monitor; wait: until the thread has ended. */
    void stop(boolean wait) {
        Thread running;
        synchronized (this) {
            running = thread;
            thread = null;
            if (monitor != null) {
                monitor.stop();
            }
        }
        if (wait && (running != null) && (running != Thread.currentThread())) {
            try {
                running.join(2000);
            } catch (InterruptedException e) {
            }
        }
    }

    @Override
    public void run() {
        PtpConnection connection = finder.getConnection(connectionId);
        if (connection == null) {
            return;
        }
        PtpDevice camera;
        try {
            camera = new PtpDevice(connection);
        } catch (Exception e) {
            CameraUtils.logException(e);
            fail(connection, false);
            return;
        }
        if (!camera.openSession()) {
            CameraUtils.log("[THREAD] 无法打开会话: " + connectionId);
            fail(connection, true);
            return;
        }
        camera.setContext(service);
        long[] storageIds = camera.getStorageIds();
        synchronized (this) {
            if (thread != Thread.currentThread()) {
                return;
            }
            monitor = camera.createEventMonitor();
            if (monitor != null) {
                monitor.start();
            }
        }
        CameraSession s = session;
        if (s != null) {
            s.onSessionOpened(connectionId, camera, storageIds);
        }

        while ((thread == Thread.currentThread()) && connection.isOpen()) {
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        if (thread == Thread.currentThread()) {
            // the link closed under us
            stop(false);
            finder.remove(connection);
            if (s != null) {
                s.onConnectionLost(connectionId);
            }
        }
    }

    // The search hears why before the connection leaves the list, which is what it waits for.
    private void fail(PtpConnection connection, boolean pairedElsewhere) {
        connection.close();
        CameraSession s = session;
        if (s != null) {
            s.onSessionFailed(pairedElsewhere);
        }
        finder.remove(connection);
    }
}
