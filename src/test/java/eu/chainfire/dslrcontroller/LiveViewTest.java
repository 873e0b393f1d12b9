/*
 * Tests LiveViewActivity, started as from the launcher, against the stub camera. Each test
 * launches it and waits until live view runs and a decoded frame is shown. It then works the
 * buttons by click, long click or raw touch events, and checks both the camera's state and the
 * activity's fields. Native graphics mode gives the decoded bitmaps real pixels for the AF area
 * and mirroring checks.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.TestCamera;
import eu.chainfire.stub.StubCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen from the launcher, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveViewTest {
    private StubCamera cam;
    private SharedPreferences prefs;
    /**
     * Kept for tearDown; it stays null when a test fails before launch.
     */
    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity activity;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        TestCamera.createService();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is paused, stopped and destroyed before the camera stops.
            controller.pause().stop().destroy();
        }
        TestCamera.stop();
    }

    private void launch() {
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
        // Both are needed: the running flag alone may be set before the first frame reaches the
        // view.
        TestCamera.waitFor("live view", () -> activity.liveViewRunning && (shownFrame() != null), 15000);
    }

    private Bitmap shownFrame() {
        Drawable d = ((ImageView) activity.findViewById(R.id.image_liveview)).getDrawable();
        return (d instanceof BitmapDrawable) ? ((BitmapDrawable) d).getBitmap() : null;
    }

    /**
     * Sends a down and an up at (1, 1), for buttons that act on touch events rather than on
     * performClick.
     */
    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    // The stand-in's frames are 320x240 with two AF areas 80x60: the chosen one in the middle (in
    // focus: drawn green) and one left of it, from x = 40 (drawn white).

    @Test
    public void framesAreDecodedWithTheirAfAreas() {
        launch();
        assertTrue(cam.isLiveViewOn());
        Bitmap frame = shownFrame();
        assertEquals(320, frame.getWidth());
        // The left area starts at x = 40, so that pixel is its white border.
        assertEquals(0xFFFFFFFF, frame.getPixel(40, 120));
        // The middle area spans (320 - 80) / 2 = 120 to 199, so x = 120 is its green border.
        assertEquals(0xFF00FF00, frame.getPixel(120, 120));
        // x = 279 is 319 - 40, the mirror of the white border, and must not be white unmirrored.
        assertNotEquals(0xFFFFFFFF, frame.getPixel(279, 120));
        // the frames keep coming
        TestCamera.waitFor("next frame", () -> shownFrame() != frame, 5000);
        // the AF box follows the first area when it moves (480x360 frames)
        assertEquals(120, activity.focusRect.left);
        // Setting 0xD1B3 to 1 moves the first area, and the box's left edge goes from 120 to 200.
        cam.setProperty(0xD1B3, 1);
        TestCamera.waitFor("AF box at the moved area", () -> activity.focusRect.left == 200, 5000);
    }

    @Test
    public void mirroringFlipsTheFrame() {
        prefs.edit().putString("mirroring", "x").commit();
        launch();
        Bitmap frame = shownFrame();
        // Mirroring x flips the frame left to right, so the white border now sits at 319 - 40 =
        // 279.
        assertEquals(0xFFFFFFFF, frame.getPixel(279, 120));
        assertNotEquals(0xFFFFFFFF, frame.getPixel(40, 120));
    }

    @Test
    public void longPressOnShutterPicksAValueOnTheCamera() {
        launch();
        TextView shutter = activity.findViewById(R.id.button_shutter);
        assertTrue(shutter.getText().toString().contains("1/60"));
        shutter.performLongClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(picker).getItems();
        int last = items.length - 1;
        assertEquals("1/8000", items[last].toString());
        shadowOf(picker).clickOnItem(last);
        // Checked right after the click without waiting, so the pick reaches the camera and the
        // label before the click returns.
        assertEquals(160L, cam.getProperty(0xD102));
        assertTrue(shutter.getText().toString().contains("1/8000"));
        // depth-of-field preview: the release puts back the EVF output of before
        TextView evf = activity.findViewById(R.id.button_evf);
        // Set on the camera side; the button picks it up by itself, hence the wait.
        cam.setProperty(0xD1B0, 3);
        TestCamera.waitFor("EVF output 3", () -> evf.getText().toString().endsWith("\n3"), 5000);
        View aperture = activity.findViewById(R.id.button_aperture);
        // A long press starts the depth-of-field preview, and the raw up ends it.
        aperture.performLongClick();
        aperture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(3L, cam.getProperty(0xD1B0));
        TestCamera.waitFor("EVF output 3 again", () -> evf.getText().toString().endsWith("\n3"), 5000);
    }

    @Test
    public void shutterButtonTakesAShotAndReviewsIt() {
        launch();
        int before = cam.getObjectCount();
        activity.findViewById(R.id.button_capture).performClick();
        // One new object, then starting the review finishes this screen.
        TestCamera.waitFor("the shot", () -> cam.getObjectCount() == before + 1, 10000);
        TestCamera.waitFor("the review", () -> activity.isFinishing(), 10000);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(review.getBooleanExtra("single", false));
        assertFalse(activity.capturing);
    }

    @Test
    public void continuousButtonShootsUntilTappedAgainWithoutReview() {
        launch();
        View cont = activity.findViewById(R.id.button_contcap);
        int before = cam.getObjectCount();
        // The first touch starts the run and the second ends it.
        touch(cont);
        TestCamera.waitFor("two shots", () -> cam.getObjectCount() >= before + 2, 10000);
        touch(cont);
        TestCamera.waitFor("the end of the run", () -> !activity.capturing, 10000);
        int after = cam.getObjectCount();
        // With a condition that is already true, this is one idle pass of the main looper, after
        // which the count must not have moved.
        TestCamera.waitFor("a moment", () -> true, 100);
        assertEquals(after, cam.getObjectCount());
        // Continuous shooting opens no review, so the screen stays.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bulbButtonExposesForTheHeldTime() throws Exception {
        prefs.edit().putString("bulbcapbtn", "hold").putString("imagereview", "disabled").commit();
        launch();
        View bulb = activity.findViewById(R.id.button_bulbcap);
        touch(bulb);
        // While the camera is not in bulb mode, a tap only shows a message about B门.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("B门"));
        cam.setProperty(0xD105, 4);
        TestCamera.waitFor("bulb mode", () -> activity.isBulbMode(), 5000);
        int before = cam.getObjectCount();
        bulb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The press starts the exposure before dispatch returns.
        assertTrue(cam.isBulbRunning());
        Thread.sleep(400);
        bulb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(cam.isBulbRunning());
        TestCamera.waitFor("the bulb shot", () -> cam.getObjectCount() == before + 1, 10000);
        // The 400 ms sleep between press and release puts the exposure at 400 ms up to under 500
        // ms.
        assertTrue(String.valueOf(cam.getLastBulbMs()), cam.getLastBulbMs() >= 400 && cam.getLastBulbMs() < 500);
    }

    @Test
    public void recordButtonStartsAndStopsRecording() {
        launch();
        View record = activity.findViewById(R.id.button_record);
        touch(record);
        assertTrue(cam.isRecording());
        assertEquals("停止", ((TextView) record).getText().toString());
        touch(record);
        assertFalse(cam.isRecording());
    }

    @Test
    public void recordingIsRefusedUnlessStorageIsTheCamera() {
        launch();
        // Changed after launch, so the preference is read at the tap.
        prefs.edit().putString("storage_location", "both").commit();
        touch(activity.findViewById(R.id.button_record));
        assertFalse(cam.isRecording());
        AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(message).getMessage().toString().contains("存储位置"));
    }

    @Test
    public void focusStepReachesTheCamera() {
        launch();
        int position = cam.getFocusPosition();
        // Focus step views are found by tag; the one tagged 10 moves the focus position by 10
        // before performClick returns.
        View far = activity.findViewById(R.id.layout_focus).findViewWithTag("10");
        far.performClick();
        assertEquals(position + 10, cam.getFocusPosition());
        assertTrue(activity.manualFocusActive);
        // A manual step enables the stop button, which ends manual focus.
        assertTrue(activity.findViewById(R.id.button_focus_stop).isEnabled());
        activity.findViewById(R.id.button_focus_stop).performClick();
        assertFalse(activity.manualFocusActive);
        far.performClick();
        activity.findViewById(R.id.button_afarea).performLongClick();
        // After another step, a long press on the AF area button turns the stop button off again.
        assertFalse(activity.findViewById(R.id.button_focus_stop).isEnabled());
    }
}
