package eu.chainfire.libdslr;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

/**
 * What a screen holds once bound to PTPService: the service's binder (session), and once its
 * camera session is open the camera and its live view.
 */
public class BindingConnection implements ServiceConnection {
    private final Handler handler;
    private final Runnable onBound;
    private final Runnable onUnbound;
    public PtpDevice camera = null;
    public LiveViewControl liveView = null;
    public CameraSession session = null;

    public BindingConnection(Handler handler, Runnable onBound, Runnable onUnbound) {
        super();
        this.handler = handler;
        this.onBound = onBound;
        this.onUnbound = onUnbound;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        session = (CameraSession) service;
        if (onBound != null) {
            handler.post(onBound);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        session = null;
        camera = null;
        liveView = null;
        if (onUnbound != null) {
            handler.post(onUnbound);
        }
    }
}
