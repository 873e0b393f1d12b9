/*
 * Robolectric tests of the app's start and connect path against a StubCamera run through
 * TestCamera. Each test launches an activity and then waits on a condition with long timeouts,
 * because connecting runs off the main thread: a delivered camera session, a showing alert or a
 * connect dialog. The success cases check the started PTPService and its foreground notification,
 * the session and storage ids the activity ends with, and that stub events reach the activity's
 * listener methods. The failure cases read the alert message and then retry or recover. The NFC
 * case feeds in a hand-built Wi-Fi credential tag and checks the network that gets configured.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import eu.chainfire.TestCamera;
import eu.chainfire.dslrcontroller.LiveViewActivity;
import eu.chainfire.stub.StubCamera;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** Start and connect: the service, the connect task and the camera session. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** A screen that records the camera events it gets. */
    public static class EventsActivity extends PTPActivity {
        /**
         * Callbacks add to this list while the test thread reads it through TestCamera.waitFor; a
         * copy-on-write list needs no locking for that.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();

        @Override
        public void onDevicePropertyChanged(int connectionId, long code, long value, int size) {
            // The code is written in lowercase hex and the value in decimal, so the ISO change to
            // 80 in cameraEventsReachTheListener becomes "d103=80".
            events.add(String.format("%x=%d", code, value));
        }

        @Override
        public void onNewObject(int connectionId, ObjectInfo info) {
            events.add(info.filename);
        }
    }

    @After
    public void tearDown() {
        TestCamera.stop();
    }

    private static ActivityController<LiveViewActivity> launch() {
        return Robolectric.buildActivity(LiveViewActivity.class).setup();
    }

    private static void waitReady(PTPActivity activity) {
        // Ready means the activity has a session and that session reports the camera as delivered.
        TestCamera.waitFor("camera ready", () -> (activity.session != null) && activity.session.isCameraDelivered(), 30000);
    }

    private static String waitError(PTPActivity activity) {
        TestCamera.waitFor("error", () -> (activity.alertDialog != null) && activity.alertDialog.isShowing(), 30000);
        return shadowOf(activity.alertDialog).getMessage().toString();
    }

    /** The last connect dialog shown in this test, and still showing when showing is set. */
    private static ProgressDialog connectDialog(boolean showing) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if ((shown.get(i) instanceof ProgressDialog) && (shown.get(i).isShowing() || !showing)) {
                return (ProgressDialog) shown.get(i);
            }
        }
        return null;
    }

    @Test
    public void startFromLauncherReachesCameraReady() throws Exception {
        StubCamera cam = TestCamera.start();
        PTPService service = TestCamera.createService();
        PTPActivity activity = launch().get();
        // behind the licence dialog, the service is asked to start
        boolean locked = false;
        // Uses |= over all shown dialogs, so one showing dialog whose message view holds the
        // licence text is enough; the null check keeps dialogs without a message view from
        // reaching the cast.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            locked |= d.isShowing() && d.findViewById(android.R.id.message) != null
                    && String.valueOf(((android.widget.TextView) d.findViewById(android.R.id.message)).getText()).contains("你的手机ID是");
        }
        assertTrue(locked);
        assertEquals(PTPService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DSLR Controller", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("eu.chainfire.dslrcontroller.LaunchFromTaskbar", back.getAction());
        // Uses showing false, since against a local stub the connect may finish and close the
        // dialog before this check runs.
        TestCamera.waitFor("connect dialog", () -> connectDialog(false) != null, 10000);
        // Kept so that the check after waitReady looks at this same dialog.
        ProgressDialog dialog = connectDialog(false);

        waitReady(activity);
        TestCamera.waitFor("connect dialog closed", () -> !dialog.isShowing(), 10000);
        assertNotNull(activity.bindingConnection.camera);
        assertSame(activity.session, activity.bindingConnection.session);
        // The stub has exactly one storage, so the activity must end with just that id, as an int.
        assertEquals(Collections.singletonList((int) StubCamera.STORAGE_ID), activity.storageIds);
        assertTrue(cam.isSessionOpen());
    }

    @Test
    public void cameraEventsReachTheListener() throws Exception {
        StubCamera cam = TestCamera.start();
        TestCamera.createService();
        EventsActivity activity = Robolectric.buildActivity(EventsActivity.class).setup().get();
        waitReady(activity);
        // On the stub this sends DevicePropChanged first. shoot then makes one JPEG at the default
        // quality and sends ObjectAdded, so the two events arrive in that order.
        cam.setProperty(0xD103, 80);
        cam.shoot(0);
        TestCamera.waitFor("events", () -> activity.events.size() >= 2, 10000);
        assertEquals("d103=80", activity.events.get(0));
        assertTrue(activity.events.get(1).endsWith(".JPG"));
    }

    @Test
    public void noCameraShowsErrorAndRetryConnects() throws Exception {
        // Wi-Fi points at loopback but no stub is running yet, so nothing answers at the camera's
        // address and the search must fail with the no-camera message.
        TestCamera.pointWifiAtLoopback();
        TestCamera.createService();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        PTPActivity activity = launch().get();
        assertTrue(waitError(activity).startsWith("在 Wi-Fi 或 USB 上找不到兼容的相机"));

        // The stub is started before the retry button is pressed, so the retried search finds it.
        TestCamera.start();
        activity.alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitReady(activity);
        assertNotNull(activity.bindingConnection.camera);
    }

    @Test
    public void cameraHeldByAnotherAppShowsPairedElsewhere() throws Exception {
        TestCamera.start();
        // Another client (connection 9) takes the stub's only session first. The stub answers
        // every other OpenSession with Session_Already_Open, which the app must show as the
        // paired-elsewhere error.
        PtpConnection other = new PtpConnection(9, "127.0.0.1");
        assertTrue(other.connect());
        assertTrue(new PtpDevice(other).openSession());
        TestCamera.createService();
        PTPActivity activity = launch().get();
        assertTrue(waitError(activity).contains("已和其他设备或APP配对"));
        other.close();
    }

    @Test
    @Config(shadows = KeepGatewayShadow.class)
    public void nfcTagJoinsItsNetworkAndConnects() throws Exception {
        TestCamera.pointWifiAtLoopback();
        // something at the camera's address that never answers, so the first search hangs
        ServerSocket silent = new ServerSocket();
        // Reusing the address and retrying the bind for up to 5 s lets this socket take the port
        // right after a stub from an earlier test has released it.
        silent.setReuseAddress(true);
        TestCamera.waitFor("free port", () -> {
            try {
                silent.bind(new InetSocketAddress("127.0.0.1", StubCamera.PORT));
            } catch (Exception e) {
            }
            return silent.isBound();
        }, 5000);
        List<Socket> held = new CopyOnWriteArrayList<Socket>();
        // Accepted sockets are kept in held and never read or written, so a client can connect but
        // never gets an answer. The loop ends when silent is closed and accept throws.
        Thread accept = new Thread(() -> {
            try {
                while (true) held.add(silent.accept());
            } catch (Exception e) {
            }
        });
        accept.setDaemon(true);
        accept.start();
        // Closed in finally so the port is free for later tests even when the NFC steps fail.
        try {
            connectThroughNfc(silent, held);
        } finally {
            silent.close();
        }
    }

    private void connectThroughNfc(ServerSocket silent, List<Socket> held) throws Exception {
        TestCamera.createService();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<LiveViewActivity> controller = launch();
        PTPActivity activity = controller.get();

        TestCamera.waitFor("connect dialog", () -> connectDialog(true) != null, 10000);
        // The positive button switches the connect dialog to waiting for an NFC tag, and the next
        // wait looks for that message prefix.
        connectDialog(true).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCamera.waitFor("waiting for NFC", () -> shadowOf(connectDialog(true)).getMessage().toString().startsWith("等待NFC"), 10000);
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());
        // 刷新重试 before a tag: the search ends and a new one keeps waiting for the tag
        ProgressDialog waiting = connectDialog(true);
        waiting.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestCamera.waitFor("waiting again", () -> {
            // Each poll closes the held sockets, so the hung search fails and a new one starts. A
            // new dialog, different from waiting, whose positive button carries the retry label
            // marks that restart.
            for (Socket socket : held) try { socket.close(); } catch (Exception e) { }
            return (connectDialog(false) != waiting) && connectDialog(false).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals("刷新重试");
        }, 30000);
        assertSame(activity, shadowOf(NfcAdapter.getDefaultAdapter(activity)).getEnabledActivity());

        WifiManager wm = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // A Wi-Fi link in COMPLETED supplicant state is set as the current connection before the
        // tag arrives.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        // Wi-Fi Simple Config attributes built with tlv: the credential (0x100E) holds the network
        // index, SSID, authentication type, encryption type and network key. It is then wrapped
        // with the version attribute in one record of the WSC MIME type.
        byte[] credential = concat(tlv(0x1026, new byte[] { 1 }), tlv(0x1045, "cam".getBytes()), tlv(0x1003, new byte[] { 0, 0x20 }),
                tlv(0x100F, new byte[] { 0, 8 }), tlv(0x1027, "secret12".getBytes()));
        NdefMessage message = new NdefMessage(NdefRecord.createMime(WifiUtils.WSC_MIME_TYPE, concat(tlv(0x104A, new byte[] { 0x10 }), tlv(0x100E, credential))));
        // Delivered as a new intent with the NDEF_DISCOVERED action and the message extra, the way
        // the system hands a tag to a foreground activity.
        controller.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message }));

        // The silent server and its sockets are closed before the stub starts, since the stub
        // binds the same port.
        silent.close();
        for (Socket socket : held) socket.close();
        TestCamera.waitFor("network joined", () -> shadowOf(wm).getLastEnabledNetwork() != null, 30000);
        TestCamera.start();
        waitReady(activity);
        WifiConfiguration joined = wm.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps an ASCII SSID and passphrase in double quotes, so the values
        // taken from the tag must appear quoted.
        assertEquals("\"cam\"", joined.SSID);
        assertEquals("\"secret12\"", joined.preSharedKey);
        assertEquals(joined.networkId, (int) shadowOf(wm).getLastEnabledNetwork().first);
    }

    private static byte[] tlv(int type, byte[] value) {
        // Two bytes of big-endian type and two of big-endian length, then the value: tlv(0x1003,
        // {0, 0x20}) gives 10 03 00 02 00 20.
        return concat(new byte[] { (byte) (type >> 8), (byte) type, (byte) (value.length >> 8), (byte) value.length }, value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Robolectric's reconnect sets a DHCP gateway of its own; the joined network's gateway stays the stand-in camera. */
    @Implements(WifiManager.class)
    public static class KeepGatewayShadow extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean reconnect() {
            // Read before the super call, which replaces the DHCP info, and put back after it.
            DhcpInfo dhcp = getDhcpInfo();
            boolean result = super.reconnect();
            setDhcpInfo(dhcp);
            return result;
        }
    }
}
