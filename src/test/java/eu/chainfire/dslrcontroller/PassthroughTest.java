/*
 * Checks WiFi passthrough end to end with the StubCamera running. WiFiPassthroughActivity listens
 * on the phone's address, and a PtpConnection client connects there; its operations and event
 * reads are relayed to the camera. The status text is polled through every stage, from waiting to
 * connected and back to waiting. Pressing back then finishes the screen, stops new connections and
 * starts LiveViewActivity.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import eu.chainfire.TestCamera;
import eu.chainfire.libdslr.PtpConnection;
import eu.chainfire.libdslr.PtpDevice;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * WiFi passthrough. The stand-in camera holds 127.0.0.1:15740, so the phone's own WiFi
 * address, where the passthrough listens, is 127.0.0.2 here.
 */
@RunWith(RobolectricTestRunner.class)
public class PassthroughTest {
    @Before
    public void setUp() throws Exception {
        TestCamera.start(); // its DhcpInfo gives the phone 127.0.0.2
        TestCamera.createService();
    }

    @After
    public void tearDown() {
        TestCamera.stop();
    }

    /**
     * Polls cond and advances the paused main looper by 20 ms each round, so posted status updates
     * run. It sleeps 10 ms between rounds and fails after 30 s of wall time.
     */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Test
    public void clientReadsTheCameraThroughThePhoneUntilDisconnect() throws Exception {
        WiFiPassthroughActivity screen = Robolectric.buildActivity(WiFiPassthroughActivity.class,
                WiFiPassthroughActivity.createIntent(null)).setup().get();
        TextView status = screen.findViewById(R.id.text_status);
        waitFor("the server", () -> "等待连接 ...".equals(status.getText().toString()));

        PtpConnection client = new PtpConnection(7, "127.0.0.2");
        assertTrue(client.connect());
        PtpDevice device = new PtpDevice(client); // GetDeviceInfo, relayed to the camera
        assertEquals("StubCamera", device.getDeviceInfo().model);
        waitFor("connected", () -> "已连接 !".equals(status.getText().toString()));
        // A capture's events reach the client's event channel; the new object is read in part
        assertEquals(0, client.transact(0x100E, -1));
        long[] added = null, event = null;
        long end = System.currentTimeMillis() + 10000;
        // Reads events for up to 10 s until one with code 0x400D arrives. It keeps the last 0x4002
        // event, whose second field identifies the new object for the partial read below.
        while ((event == null || event[0] != 0x400D) && System.currentTimeMillis() < end) {
            event = client.readEvent();
            if (event != null && event[0] == 0x4002) added = event;
        }
        assertEquals(0x400D, event[0]);
        byte[] part = new byte[100];
        // The parameters are the object from the 0x4002 event, offset 0 and length 100, and the
        // data goes into part.
        assertEquals(100, client.transact(0x101B, new long[] { added[1], 0, 100 }, part, 100, null, 0));
        assertEquals(100, client.getResponseParams()[0]); // GetPartialObject's byte count
        assertEquals((byte) 0xFF, part[0]);
        client.close();
        waitFor("waiting again", () -> "等待连接 ...".equals(status.getText().toString()));

        screen.onBackPressed();
        waitFor("the disconnect", screen::isFinishing);
        assertFalse(new PtpConnection(8, "127.0.0.2").connect());
        assertEquals(LiveViewActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
