package eu.chainfire;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import eu.chainfire.libdslr.PTPService;
import eu.chainfire.stub.StubCamera;

import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test side of the host: starts the stand-in camera on 127.0.0.1, points the phone's WiFi gateway at
 * it, and does what Android does for a bound service (Robolectric does not start or bind services).
 */
public final class TestCamera {
    public static StubCamera camera;
    public static PTPService service;

    private TestCamera() {
    }

    /** Starts the stand-in camera and points the WiFi DHCP gateway at 127.0.0.1. */
    public static StubCamera start() throws Exception {
        stop();
        // A fresh serial executor for AsyncTask.execute: a connect task that an earlier test left
        // waiting for its camera would otherwise hold up every task of this test.
        AsyncTask.setDefaultExecutor(Executors.newSingleThreadExecutor());
        camera = new StubCamera();
        camera.start("127.0.0.1", StubCamera.PORT);
        pointWifiAtLoopback();
        return camera;
    }

    public static void stop() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }

    public static void pointWifiAtLoopback() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wm).setWifiState(WifiManager.WIFI_STATE_ENABLED);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F; // 127.0.0.1, in the byte order DhcpInfo uses
        dhcp.ipAddress = 0x0200007F;
        shadowOf(wm).setDhcpInfo(dhcp);
    }

    /** Creates PTPService as the system would on startService, and hands its binder to bindService. */
    public static PTPService createService() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PTPService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), PTPService.class.getName()), service.onBind(null));
        return service;
    }

    /** Runs the main looper until cond holds; fails after timeoutMs. */
    public static void waitFor(String what, BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
