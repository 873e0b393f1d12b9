package eu.chainfire.libdslr;

import android.os.Binder;
import android.os.Handler;
import android.os.SystemClock;

/**
 * PTPService's binder: the camera whose session is open, and the screen attached to it. The screen
 * gets the camera on its UI thread (bindingConnection, storageIds, events, then onCameraReady) as
 * soon as both are there; isCameraDelivered is true from then on.
 */
public class CameraSession extends Binder {
    private final PTPService service;
    private final CameraFinder finder;
    public volatile PtpDevice camera = null;
    volatile LiveViewControl liveView = null;
    volatile long[] storageIds = new long[0];
    volatile int connectionId = 0;
    private volatile PTPActivity activity = null;
    private volatile CameraCallback callback = null;
    private volatile boolean delivered = false;

    public CameraSession(PTPService service, CameraFinder finder) {
        super();
        this.service = service;
        this.finder = finder;
    }

    /** The screen that gets the camera, now if there is one, else once its session opens. */
    public void attach(PTPActivity activity) {
        this.activity = activity;
        delivered = false;
        deliver();
    }

    void detach(PTPActivity activity) {
        if (this.activity == activity) {
            this.activity = null;
            delivered = false;
        }
    }

    /**
     * Waits up to seconds for a camera session; true when there is one. A search is made whenever
     * no connection is open: once, or with retry again and again until the time is up (a network
     * that was just joined may take a while to show the camera). handler: the screen's, on which
     * it gets the camera through attach.
     */
    public boolean init(Handler handler, CameraCallback callback, boolean retry, int seconds, boolean nfc) {
        this.callback = callback;
        if (CameraUtils.debug) CameraUtils.log(String.format("[SESSION] init retry=%b seconds=%d nfc=%b", retry, seconds, nfc));
        long end = SystemClock.elapsedRealtime() + seconds * 1000L;
        boolean searched = false;
        while (camera == null) {
            if (!finder.hasConnection()) {
                if (searched && !retry) {
                    return false;
                }
                searched = true;
                if (finder.find(callback)) {
                    service.createMissingThreads();
                }
            }
            if (SystemClock.elapsedRealtime() > end) {
                return false;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    /** True once the attached screen has the camera. */
    public boolean isCameraDelivered() {
        return (camera != null) && delivered;
    }

    /** A PTPServiceThread for the connection is made: it reports here. */
    public void onThreadCreated(int connectionId) {
        synchronized (service.getLock()) {
            for (PTPServiceThread thread : service.getThreads()) {
                if (thread.getConnectionId() == connectionId) {
                    thread.session = this;
                }
            }
        }
    }

    void onSessionOpened(int connectionId, PtpDevice camera, long[] storageIds) {
        this.connectionId = connectionId;
        this.storageIds = storageIds;
        this.liveView = new LiveViewControl(camera, connectionId);
        this.camera = camera;
        delivered = false;
        deliver();
    }

    void onSessionFailed(boolean pairedElsewhere) {
        CameraCallback cb = callback;
        if (cb != null) {
            cb.onCameraUnavailable(pairedElsewhere);
        }
    }

    void onConnectionLost(int connectionId) {
        if (this.connectionId == connectionId) {
            camera = null;
            liveView = null;
            delivered = false;
        }
    }

    private void deliver() {
        final PTPActivity a = activity;
        if ((a != null) && (camera != null)) {
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    deliverTo(a);
                }
            });
        }
    }

    // UI thread
    private void deliverTo(PTPActivity a) {
        PtpDevice c = camera;
        if ((a != activity) || (c == null) || (a.bindingConnection == null)) {
            return;
        }
        a.session = this;
        a.bindingConnection.session = this;
        a.bindingConnection.camera = c;
        a.bindingConnection.liveView = liveView;
        c.resumeUpdates(a.handler, a);
        if (CameraUtils.debug) CameraUtils.log("[SESSION] camera ready: " + connectionId);
        a.onCameraReady(connectionId);
        delivered = true;
    }
}
