package eu.chainfire.libdslr;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Finds the camera: a PTP/IP link to the WiFi DHCP gateway on port 15740. One finder per service
 * (CameraUtils.getCameraFinder() returns it); it lists the open connections, numbered from 1.
 * State 1 means the service's first search is done (isReady); the service sets 0 when it stops.
 */
public class CameraFinder {
    private static CameraFinder instance = null;
    private final Context context;
    private final ArrayList<PtpConnection> connections = new ArrayList<PtpConnection>();
    private int nextId = 1;
    private volatile int state = 0;

    private CameraFinder(Context context) {
        this.context = (context == null) ? null : context.getApplicationContext();
    }

    /** A new finder for a starting service; it replaces the one of an earlier service. */
    public static synchronized CameraFinder create(Context context) {
        instance = new CameraFinder(context);
        return instance;
    }

    public static synchronized CameraFinder getInstance(Context context) {
        if (instance == null) {
            instance = new CameraFinder(context);
        }
        return instance;
    }

    public boolean isReady() {
        return state == 1;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * True when a camera connection is open, making one if there is none. When the link fails but
     * something answers on the camera's port, callback hears that the camera was found.
     */
    synchronized boolean find(CameraCallback callback) {
        if (hasConnection()) {
            return true;
        }
        String address = (context == null) ? null : WifiUtils.getGatewayAddress((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
        if (address == null) {
            CameraUtils.log("没有 Wi-Fi 网关");
            return false;
        }
        PtpConnection connection = new PtpConnection(nextId++, address);
        if (connection.connect()) {
            connections.add(connection);
            return true;
        }
        CameraUtils.log("无法连接相机: " + address);
        if ((callback != null) && answers(address)) {
            callback.onCameraUnavailable(false);
        }
        return false;
    }

    private static boolean answers(String address) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, PtpConnection.PORT), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    synchronized boolean hasConnection() {
        for (PtpConnection connection : connections) {
            if (connection.isOpen()) {
                return true;
            }
        }
        return false;
    }

    synchronized PtpConnection getConnection(int id) {
        for (PtpConnection connection : connections) {
            if (connection.getId() == id) {
                return connection;
            }
        }
        return null;
    }

    synchronized void remove(PtpConnection connection) {
        connections.remove(connection);
    }

    /** A copy: the list may change while the caller walks it. */
    public synchronized ArrayList<PtpConnection> getConnections() {
        return new ArrayList<PtpConnection>(connections);
    }

    /** Forgets the connections (the service has closed them). */
    public synchronized void release() {
        connections.clear();
    }

    /** The service is gone: the next getInstance makes a new finder. */
    public void shutdown() {
        synchronized (CameraFinder.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
