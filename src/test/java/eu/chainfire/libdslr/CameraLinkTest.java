/*
 * Exercises the library's PTP/IP client and its pixel filters against an in-process StubCamera,
 * and compares what the client reports with the stub's own state, which it reads through the
 * stub's accessors. setUp connects, opens a session, starts the event monitor and registers
 * capture and object listeners under id 5. Those listeners append text lines such as "complete 5
 * false" or "added 5 IMG_0001.JPG" to a shared list. The callbacks arrive on other threads, so
 * tests wait on that list with waitFor instead of asserting at once. tearDown stops the monitor
 * before it closes the link and stops the stub.
 */
package eu.chainfire.libdslr;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import eu.chainfire.TestCamera;
import eu.chainfire.stub.StubCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The camera link against the stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CameraLinkTest {
    private StubCamera cam;
    private PtpConnection connection;
    private PtpDevice camera;
    private PtpEventMonitor monitor;
    /**
     * Copy-on-write, so listener threads can append while the test thread scans the list in
     * waitFor.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        connection = new PtpConnection(0, "127.0.0.1");
        assertTrue(connection.connect());
        camera = new PtpDevice(connection);
        // Until this connection owns the session, the stub answers every operation except
        // GetDeviceInfo and OpenSession with Session_Not_Open, so every later call depends on this
        // step.
        assertTrue(camera.openSession());
        camera.setContext(RuntimeEnvironment.getApplication());
        monitor = camera.createEventMonitor();
        monitor.start();
        // The id 5 passed here is what appears in the event strings, which is why every waitFor
        // target names 5.
        camera.setCaptureListener(5, null, (id, pending, failed) -> events.add("complete " + id + " " + failed));
        camera.setObjectListener(5, null, new ObjectListener() {
            public void onObjectAdded(int id, ObjectInfo info) {
                events.add("added " + id + " " + info.filename);
            }

            public void onProgress(int id, long bytes) {
            }
        });
    }

    @After
    public void tearDown() {
        monitor.stop();
        connection.close();
        TestCamera.stop();
    }

    private void waitFor(String event) {
        // Polls every 10 ms for at most 5 s; on timeout the assertion message lists every event
        // seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            sleep(10);
        }
        assertTrue(events + " lacks " + event, events.contains(event));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private ObjectInfo shoot() {
        // With the stub's default quality property (0xD120 at 0) a shot makes only a JPEG, and
        // handles grow from 1. The last handle of the first storage is therefore the picture just
        // taken, which is IMG_0001.JPG in a fresh stub.
        assertTrue(camera.capture(true, 0));
        waitFor("complete 5 false");
        long[] handles = camera.getObjectHandles(camera.getStorageIds()[0]);
        return camera.getObjectInfo(handles[handles.length - 1]);
    }

    @Test
    public void readsDeviceInfo() {
        DeviceInfo info = camera.getDeviceInfo();
        assertFalse(info.model.isEmpty());
        assertTrue(camera.supportsOperation(0x9107));
        assertTrue(camera.supportsLiveViewResolution());
        assertArrayEquals(new long[] { StubCamera.STORAGE_ID }, camera.getStorageIds());
    }

    @Test
    public void captureGivesObjectAddedThenCaptureComplete() {
        ObjectInfo info = shoot();
        waitFor("added 5 IMG_0001.JPG");
        // The stub sends ObjectAdded for each new object before CaptureComplete, and the listeners
        // must keep that order.
        assertTrue(events.indexOf("added 5 IMG_0001.JPG") < events.indexOf("complete 5 false"));
        assertEquals("IMG_0001.JPG", info.filename);
        assertEquals(cam.getObjects().get(0).data.length, info.size);
    }

    @Test
    public void readsThumbnailAndDownloadsOnBothPaths() throws Exception {
        ObjectInfo info = shoot();
        byte[] data = cam.getObjects().get(0).data;
        assertArrayEquals(cam.getObjects().get(0).thumb, camera.getThumbnail(info));

        File chunked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg");
        assertTrue(camera.downloadObject(info.handle, info.size, info.filename, chunked.getPath(), null));
        assertArrayEquals(data, Files.readAllBytes(chunked.toPath()));
        // with a bitmap slot the object is read into memory (PtpObjectTransfer) and decoded
        Bitmap[] image = new Bitmap[1];
        File memory = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.jpg");
        assertTrue(camera.downloadObject(info.handle, info.size, info.filename, memory.getPath(), image));
        assertArrayEquals(data, Files.readAllBytes(memory.toPath()));
        assertNotNull(image[0]);

        // without 0x9107 the download takes GetObject (0x1009)
        DeviceInfo deviceInfo = camera.getDeviceInfo();
        deviceInfo.operationsSupported = Arrays.stream(deviceInfo.operationsSupported).filter(op -> op != 0x9107).toArray();
        File whole = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.jpg");
        assertTrue(camera.downloadObject(info.handle, info.size, info.filename, whole.getPath(), null));
        assertArrayEquals(data, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void transferObjectKeepsFilenameInLocalFolder() throws Exception {
        ObjectInfo info = shoot();
        assertTrue(camera.transferObject(info));
        File file = new File(camera.getStorageLocations()[0].getPath(), "IMG_0001.JPG");
        assertArrayEquals(cam.getObjects().get(0).data, Files.readAllBytes(file.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getPath()));
        // the gallery refresh reports 0..total
        camera.updateGallery(true, true, null, (progress, total) -> events.add("gallery " + progress + "/" + total));
        waitFor("gallery 1/1");
        assertTrue(events.contains("gallery 0/1"));
    }

    @Test
    public void filtersWorkOnPixels() {
        int[] px = { 1, 2, 3, 4 };
        // MIRROR_XY flips both axes: reversing the rows and the columns of the 2x2 image [1,2 /
        // 3,4] gives [4,3 / 2,1].
        NativeFilters.mirror(px, 2, 2, NativeFilters.MIRROR_XY);
        assertArrayEquals(new int[] { 4, 3, 2, 1 }, px);
        int[] white = { 0xFFFFFFFF, 0xFF000000, 0xFF808080 };
        NativeFilters.filter(white, 3, 1, NativeFilters.EXPOSURE);
        // Full white must turn pure red, full black pure blue, and mid grey stays as it was.
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF0000FF, 0xFF808080 }, white);
        NativeFilters.nightMode(white);
        // The mask keeps alpha, green and blue. After night mode the first pixel must be opaque
        // with no green or blue; red is not checked.
        assertEquals(0xFF000000, white[0] & 0xFF00FFFF);
    }

    @Test
    public void deleteRemovesObjectAndBadHandleFails() {
        ObjectInfo info = shoot();
        assertTrue(camera.deleteObject(info.handle));
        assertEquals(0, cam.getObjectCount());
        // For a handle it no longer holds, the stub answers Invalid_ObjectHandle, which must
        // surface as false here and as null for the info.
        assertFalse(camera.deleteObject(info.handle));
        assertNull(camera.getObjectInfo(info.handle));
    }

    @Test
    public void propertySetAndReadBackWithAllowedValues() {
        CameraProperty aperture = camera.getProperty(0xD101L);
        // The stub's aperture list has 17 entries and 80 as the current value, so next(false) is
        // the following entry, 90.
        assertEquals(17, aperture.values.length);
        assertEquals(80L, aperture.current.value);
        assertEquals(Long.valueOf(90L), aperture.next(false));
        assertTrue(camera.setProperty(0xD101L, 56L));
        assertEquals(56L, cam.getProperty(0xD101));
        assertEquals(56L, camera.findProperty(0xD101L).value);
        assertEquals("F5.6", PropertyFormatter.format(0xD101L, camera.getProperty(0xD101L).value));
        // a value the camera does not allow is refused and changes nothing
        assertFalse(camera.setProperty(0xD101L, 57L));
        assertEquals(56L, cam.getProperty(0xD101));
        assertNull(camera.getProperty(0xD1FFL));
        assertTrue(camera.setProperty(0xD101L, 220L));
        // At 220, the last allowed entry, next(false) has nothing left, while next(true) gives 28,
        // the first entry. aperture was read before the later sets, so the test expects it to
        // follow the current value.
        assertNull(aperture.next(false));
        assertEquals(Long.valueOf(28L), aperture.next(true));
    }

    @Test
    public void failedCaptureReportsFailure() {
        // The stub answers the capture with General_Error and sends no CaptureComplete event, so
        // the "complete 5 true" awaited below has to come from the library itself.
        cam.failNextCapture();
        assertFalse(camera.capture(false, 0));
        waitFor("complete 5 true");
        assertEquals(0, cam.getObjectCount());
    }

    @Test
    public void timedBulbMakesOneObject() {
        // The stub times the gap between its bulb start and bulb end operations, and makes one
        // object only after bulb end.
        assertTrue(camera.captureBulb(300));
        waitFor("complete 5 false");
        assertTrue(cam.getLastBulbMs() >= 300);
        assertEquals(1, cam.getObjectCount());
    }

    @Test
    public void focusDriveAndRestore() {
        camera.setRestoreFocus(true);
        // The stub adds each step count to its position, so -5 then +2 gives -3. Turning restore
        // off must drive back by the net offset, to 0.
        assertTrue(camera.driveFocus(-5));
        assertTrue(camera.driveFocus(2));
        assertEquals(-3, cam.getFocusPosition());
        camera.setRestoreFocus(false);
        assertEquals(0, cam.getFocusPosition());
    }

    @Test
    public void liveViewDeliversFramesWithAfAreas() {
        final List<LiveViewFrame> frames = new CopyOnWriteArrayList<LiveViewFrame>();
        // Starting live view must set the stub's live view property, which isLiveViewOn reads;
        // while that property is off, the stub answers frame requests with Device_Busy.
        LiveViewControl liveView = new LiveViewControl(camera, 5);
        liveView.start(null, (LiveViewCallback) (id, frame) -> frames.add(frame));
        assertTrue(cam.isLiveViewOn());
        long end = System.currentTimeMillis() + 5000;
        while (frames.isEmpty() && System.currentTimeMillis() < end) {
            sleep(10);
        }
        liveView.stop();
        assertFalse(cam.isLiveViewOn());
        LiveViewFrame frame = frames.get(0);
        // Each stub frame carries two AF areas ahead of the picture, and the picture begins with
        // the JPEG start-of-image marker FF D8.
        assertEquals(2, frame.areas.length);
        assertEquals(0xFF, frame.data[0] & 0xFF);
        assertEquals(0xD8, frame.data[1] & 0xFF);
    }
}
