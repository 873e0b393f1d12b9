/*
 * Tests the bracketing screens end to end against the stub camera. Each test opens HDRActivity or
 * FocusBracketActivity and waits until a label shows the camera's settings. It then presses go and
 * checks the camera's object count, properties and focus drives, and the next started screen.
 * setUp gives every test a fresh camera, service and bracket preferences, and runToEnd is the
 * shared wait for a run.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import eu.chainfire.TestCamera;
import eu.chainfire.stub.StubCamera;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** HDR/AEB and focus bracketing against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class BracketTest {
    /**
     * Fresh per test: TestCamera.start stops any earlier camera before making this one.
     */
    private StubCamera cam;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        TestCamera.createService();
        // Baseline for every test: centre 0, step 3, three shots and no review screen; a test that
        // wants review or phone storage overrides these before opening its screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("hdr_center", 0).putInt("hdr_step", 3).putInt("hdr_shots", 3)
                .putString("focus_pull", "0").putString("imagereview", "disabled").commit();
    }

    @After
    public void tearDown() {
        TestCamera.stop();
    }

    /**
     * Unlike TestCamera.waitFor, this checks first, then advances the main looper clock by 20 ms
     * so delayed posts come due, then sleeps 10 ms for worker threads; the limit is a fixed 30 s.
     */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Opens the screen and waits until the camera is ready and its labels are set. */
    private static <T extends Activity> T open(Class<T> type, Intent intent, int label) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TextView text = activity.findViewById(label);
        // The label stays empty until the camera's settings have arrived, so this is the wait for
        // the connection.
        waitFor("the settings", () -> text.getText().length() > 0);
        return activity;
    }

    /**
     * The click on go must have shown a ProgressDialog. The run is over once the camera holds the
     * given number of objects and that dialog is gone. The last idle lets anything posted at the
     * end, such as starting the review, run before the asserts.
     */
    private static void runToEnd(int objects, StubCamera cam) throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        waitFor(objects + " objects", () -> cam.getObjectCount() == objects);
        waitFor("the end of the run", () -> !progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ecBracketOfThreeLeavesThreeObjectsRestoresTheValueAndReviews() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("imagereview", "0").putString("storage_location", "both").commit();
        cam.setProperty(0xD105, 0); // P
        HDRActivity hdr = open(HDRActivity.class, HDRActivity.createIntent(4, null), R.id.text_center);
        hdr.findViewById(R.id.button_go).performClick();
        runToEnd(3, cam);
        // 0xD104 reads 0 after the run, as it must once the bracket puts its value back.
        assertEquals(0L, cam.getProperty(0xD104));
        // With storage_location both, each shot is also copied to the app's external pictures
        // folder under the camera's filename.
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        for (StubCamera.StubObject shot : cam.getObjects()) {
            File copy = new File(folder, shot.filename);
            // Waits for the full length first, since the copy may still be written after the run
            // looks done.
            waitFor(copy + " on the phone", () -> copy.length() == shot.data.length);
            assertArrayEquals(shot.data, Files.readAllBytes(copy.toPath()));
        }
        Intent next = shadowOf(hdr).getNextStartedActivity();
        // imagereview 0 lets the review screen open after the run.
        assertEquals(ReviewActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void bulbBracketTimesItsShots() throws Exception {
        cam.setProperty(0xD105, 4); // Bulb
        HDRActivity hdr = open(HDRActivity.class, HDRActivity.createWithBulbMs(3, 200, null), R.id.text_center);
        long start = System.currentTimeMillis();
        hdr.findViewById(R.id.button_go).performClick();
        runToEnd(3, cam);
        // 1 EV apart around 200 ms: 100, 200, 400 ms
        assertTrue(String.valueOf(cam.getLastBulbMs()), cam.getLastBulbMs() >= 400 && cam.getLastBulbMs() < 480);
        // The exposures add up to 100 + 200 + 400 = 700 ms, so the run cannot end sooner.
        assertTrue(System.currentTimeMillis() - start >= 700);
    }

    @Test
    public void modeTheCameraDoesNotAllowIsRefused() throws Exception {
        // M: no exposure compensation bracket
        HDRActivity hdr = open(HDRActivity.class, HDRActivity.createIntent(4, null), R.id.text_center);
        hdr.findViewById(R.id.button_go).performClick();
        // One idle is enough here, since a refused run never reaches the camera.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals(0, cam.getObjectCount());
    }

    @Test
    public void failingShotCallsTheErrorRunnable() throws Exception {
        cam.setProperty(0xD105, 0);
        HDRActivity hdr = open(HDRActivity.class, HDRActivity.createIntent(4, null), R.id.text_center);
        // Armed after opening, so the failure hits the run's first shot.
        cam.failNextCapture();
        hdr.findViewById(R.id.button_go).performClick();
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "拍摄时发生错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(0, cam.getObjectCount());
        // The property is put back even though the run failed.
        assertEquals(0L, cam.getProperty(0xD104));
    }

    @Test
    public void focusBracketOfThreeDrivesFocusTwice() throws Exception {
        FocusBracketActivity fb = open(FocusBracketActivity.class, FocusBracketActivity.buildIntent(null), R.id.text_shots);
        // Counted after opening, so only drives made by the run are compared.
        int drives = cam.getFocusDriveCount();
        fb.onGoClick(null);
        runToEnd(3, cam);
        // Three shots need two drives, one between each pair of shots.
        assertEquals(drives + 2, cam.getFocusDriveCount());
    }

    @Test
    public void focusBracketOfHdrShots() throws Exception {
        cam.setProperty(0xD105, 0);
        Intent intent = FocusBracketActivity.buildStepIntent(null, 1, 2);
        // These extras open the screen as if HDR values had come back from HDRActivity: mode 4,
        // step 3, three shots.
        intent.putExtra("isresult", true);
        intent.putExtra("hdrmode", 4);
        intent.putExtra("hdrstep", 3);
        intent.putExtra("hdrshots", 3);
        FocusBracketActivity fb = open(FocusBracketActivity.class, intent, R.id.text_shots);
        long start = System.currentTimeMillis();
        fb.onGoClick(null);
        // Six objects: three HDR shots at each of two focus positions, with one drive between
        // them.
        runToEnd(6, cam);
        // each step's first HDR shot waits its 5 s delay
        assertTrue(System.currentTimeMillis() - start >= 10000);
        assertEquals(1, cam.getFocusDriveCount());
        assertEquals(0, cam.getAutofocusCount());
        assertEquals(0L, cam.getProperty(0xD104));
    }

    @Test
    public void hdrValuesChosenFromFocusBracketComeBack() throws Exception {
        cam.setProperty(0xD105, 0); // P: exposure compensation is the only mode
        FocusBracketActivity fb = open(FocusBracketActivity.class, FocusBracketActivity.buildIntent(null), R.id.text_shots);
        // Choosing item 0 of the type dialog starts HDRActivity for its values.
        fb.findViewById(R.id.text_type_hdr).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent toHdr = shadowOf(fb).getNextStartedActivity();
        HDRActivity hdr = open(HDRActivity.class, toHdr, R.id.text_center);
        hdr.findViewById(R.id.image_plus_shots).performClick();
        // Opened from the focus bracket, go shoots nothing and returns the values to
        // FocusBracketActivity.
        hdr.findViewById(R.id.button_go).performClick();
        Intent back = shadowOf(hdr).getNextStartedActivity();
        assertEquals(FocusBracketActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, cam.getObjectCount());
        // Opening the returned intent shows the HDR choice in the type label.
        fb = open(FocusBracketActivity.class, back, R.id.text_shots);
        String type = ((TextView) fb.findViewById(R.id.text_type)).getText().toString();
        assertTrue(type, type.contains("HDR/AEB") && type.contains("6 张"));
    }
}
