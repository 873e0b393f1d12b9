/*
 * Runs TimeLapseActivity against the StubCamera with short runs set up through preferences:
 * interval 500, three shots, no autofocus and image review off, unless a test overrides a key. A
 * test opens the activity with a launch intent, presses Go and picks a start-time option. It then
 * polls the main looper until the camera's objects and properties, the run's interactive panel,
 * its message or an error dialog show the expected state. WaitingClock makes SystemClock.sleep
 * block for real, so the waits inside a run take wall time between the messages they post.
 * tearDown asks the activity's listener to stop, so no run outlasts its test.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.TestCamera;
import eu.chainfire.stub.StubCamera;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** Time-lapse against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TimeLapseTest.WaitingClock.class)
public class TimeLapseTest {
    /** SystemClock.sleep waits as on a phone (the run's waits sleep between their messages). */
    @Implements(SystemClock.class)
    public static class WaitingClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            // Sleeps on the calling thread. An interrupt only ends the wait early.
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        }
    }

    private StubCamera cam;
    private TimeLapseActivity activity;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        TestCamera.createService();
        // Shared defaults. Tests change single keys before calling open, because the activity
        // reads its settings when it starts.
        prefs().edit()
                .putInt("tl_interval", 500).putInt("tl_shots", 3).putInt("tl_af", 0)
                .putString("imagereview", "disabled").commit();
    }

    @After
    public void tearDown() {
        // activity is still null if a test failed before open. Otherwise the run is stopped before
        // the camera goes away.
        if (activity != null) activity.listener.requestStop();
        TestCamera.stop();
    }

    /** Idles the main looper (moving the clock on) until cond holds. */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // Gives up after 30 s of wall time. Each round advances the paused looper by 20 ms and
        // then sleeps 10 ms.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(TimeLapseActivity.class, intent).setup().get();
        TextView interval = activity.findViewById(R.id.text_interval);
        // Waits until the interval text is filled, which is taken as the settings having loaded.
        waitFor("the settings", () -> interval.getText().length() > 0);
    }

    /** Go, then the start time dialog's item (0 now, 1 delayed). */
    private void go(int item) {
        activity.onGoClick(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Tests use the interactive panel's visibility as the sign that a run is under way.
     */
    private boolean running() {
        return activity.findViewById(R.id.tl_interactive).getVisibility() == View.VISIBLE;
    }

    private String message() {
        return ((TextView) activity.findViewById(R.id.tl_message)).getText().toString();
    }

    /**
     * Chooses the delayed start, types text into its input dialog and confirms.
     * futureStartTimeWaitsWithTheCountdown builds the text as HHMM.
     */
    private void typeStartTime(String text) {
        go(1);
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void threeShotsLeaveThreeObjectsAThumbnailAndTheReview() throws Exception {
        // imagereview 0 lets the finished run go on to the review screen.
        prefs().edit().putString("imagereview", "0").putInt("tl_af", 1).commit(); // autofocus: first shot
        open(TimeLapseActivity.createLaunchIntent(null));
        go(0);
        assertTrue(running());
        ImageView thumb = activity.findViewById(R.id.tl_thumbnail);
        // Kept so the test can show the thumbnail view got a different drawable after the shots.
        Drawable placeholder = thumb.getDrawable();
        waitFor("three objects", () -> cam.getObjectCount() == 3);
        waitFor("the end of the run", () -> !running());
        assertEquals(3, cam.getObjectCount());
        // Three shots with tl_af 1 give exactly one autofocus on the camera.
        assertEquals(1, cam.getAutofocusCount());
        assertTrue(thumb.getDrawable() != placeholder);
        waitFor("the review", () -> activity.isFinishing());
        assertEquals(ReviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        // 100 shots, so the run is still going when cancel is pressed.
        prefs().edit().putInt("tl_shots", 100).commit();
        open(TimeLapseActivity.createLaunchIntent(null));
        go(0);
        waitFor("the first shot", () -> cam.getObjectCount() >= 1);
        activity.findViewById(R.id.tl_button_cancel_2).performClick();
        waitFor("the end of the run", () -> !running());
        int shots = cam.getObjectCount();
        assertTrue(shots < 100);
        // The object count must not change during a 600 ms pause after the stop.
        Thread.sleep(600);
        assertEquals(shots, cam.getObjectCount());
        // after the run the start screen hears its shots again: 拍摄 works twice in a row
        prefs().edit().putString("STARTUPLIVEVIEW", "disabled").commit();
        // A fresh LiveViewActivity on the same camera and service. The loop takes shots+1 and
        // shots+2 as targets, so each capture must add exactly one object and clear capturing.
        LiveViewActivity start = Robolectric.buildActivity(LiveViewActivity.class).setup().get();
        waitFor("camera ready", () -> (start.bindingConnection != null) && (start.bindingConnection.camera != null));
        for (int n = shots + 1; n <= shots + 2; n++) {
            // Copied into an effectively final local so the lambda can use it.
            int count = n;
            start.findViewById(R.id.button_capture).performClick();
            waitFor("shot " + n, () -> (cam.getObjectCount() == count) && !start.capturing);
        }
    }

    @Test
    public void isoStepReachesTheCameraAndTheNextShot() throws Exception {
        prefs().edit()
                .putInt("tl_interval", 1500).putInt("tl_shots", 100).commit();
        open(TimeLapseActivity.createLaunchIntent(null));
        long iso = cam.getProperty(0xD103);
        go(0);
        waitFor("the first shot", () -> cam.getObjectCount() >= 1);
        activity.findViewById(R.id.image_plus_iso).performClick();
        // The plus button writes a higher ISO to the camera at once, and picked is read back
        // before the next shot.
        long picked = cam.getProperty(0xD103);
        assertTrue(picked > iso);
        int before = cam.getObjectCount();
        waitFor("the next shot", () -> cam.getObjectCount() > before);
        waitFor("the ISO text", () -> ((TextView) activity.findViewById(R.id.text_iso)).getText().toString()
                .contains(eu.chainfire.libdslr.PropertyFormatter.format(0xD103L, picked)));
        // the run sets its ISO again after every shot: the picked one, not the one it started with
        waitFor("one more shot", () -> cam.getObjectCount() > before + 1);
        assertEquals(picked, cam.getProperty(0xD103));
        activity.findViewById(R.id.tl_button_cancel_2).performClick();
        waitFor("the end of the run", () -> !running());
    }

    @Test
    public void futureStartTimeWaitsWithTheCountdown() throws Exception {
        open(TimeLapseActivity.createLaunchIntent(null));
        Calendar at = Calendar.getInstance();
        // Two minutes ahead, typed as HHMM. Calendar.add carries the hour, and the day, over when
        // the minutes pass 59.
        at.add(Calendar.MINUTE, 2);
        typeStartTime(String.format("%02d%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        waitFor("the countdown", () -> message().contains("剩余"));
        assertTrue(message().contains("等待中"));
        assertTrue(running());
        activity.findViewById(R.id.tl_button_cancel_2).performClick();
        waitFor("the end of the run", () -> !running());
        // Cancelled during the countdown, so no shot is taken.
        assertEquals(0, cam.getObjectCount());
    }

    @Test
    public void badStartTimeShowsItsError() throws Exception {
        open(TimeLapseActivity.createLaunchIntent(null));
        // Hour 25 and minute 75 are out of range and abc is not a number. Both give the same
        // format error, and no run starts.
        typeStartTime("2575");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("时间格式错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        typeStartTime("abc");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("时间格式错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!running());
    }

    @Test
    public void hdrShotOfThreeFrames() throws Exception {
        prefs().edit().putInt("tl_shots", 1).commit();
        Intent intent = TimeLapseActivity.createLaunchIntent(null);
        // The hdr extras are carried on an intent flagged as a restore intent. With hdrshots 3 and
        // tl_shots 1, the single shot gives three frames.
        intent.putExtra("isrestoreintent", true);
        intent.putExtra("hdrmode", 0); // shutter speed: the stand-in camera is in M
        intent.putExtra("hdrcenter", 0);
        intent.putExtra("hdrstep", 3);
        intent.putExtra("hdrshots", 3);
        open(intent);
        long shutter = cam.getProperty(0xD102);
        go(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        // An HDR run shows a progress dialog instead of the interactive panel.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertTrue(!running());
        waitFor("three frames", () -> cam.getObjectCount() == 3);
        waitFor("the end of the run", () -> !progress.isShowing());
        assertEquals(3, cam.getObjectCount());
        // After the bracket, the shutter speed on the camera is back at the value read before Go.
        assertEquals(shutter, cam.getProperty(0xD102));
    }

    @Test
    public void failedShotOffersTheCaptureError() throws Exception {
        open(TimeLapseActivity.createLaunchIntent(null));
        // The StubCamera fails the next capture, so the first shot fails and no object is written.
        cam.failNextCapture();
        go(0);
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "拍摄时发生错误".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(0, cam.getObjectCount());
        assertTrue(!running());
        // a run stopped after its first shot: 确定 (and no 重试) ends it with the review
        prefs().edit().putString("imagereview", "0").commit();
        go(0);
        waitFor("the first shot", () -> cam.getObjectCount() == 1);
        cam.failNextCapture();
        // After a shot has succeeded, the failure message differs from the first one by a trailing
        // period.
        waitFor("the part-run error", () -> "拍摄时发生错误.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, error.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral button ends the part-run, and with imagereview 0 the review screen is
        // started.
        waitFor("the review", () -> activity.isFinishing());
        assertEquals(ReviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void depthOfFieldPreviewUntilOk() throws Exception {
        open(TimeLapseActivity.createLaunchIntent(null));
        // Starts the depth-of-field preview, which is shown as a progress dialog until its
        // positive button is pressed.
        activity.onDOFClick(null);
        ProgressDialog dof = (ProgressDialog) ShadowDialog.getLatestDialog();
        // While the preview runs, the camera holds 1 at 0xD1B2 and a non-zero value at 0xD1B0.
        // Both return to 0 after the button.
        waitFor("the preview", () -> cam.getProperty(0xD1B2) == 1);
        assertTrue(cam.getProperty(0xD1B0) != 0);
        dof.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the end of the preview", () -> cam.getProperty(0xD1B2) == 0 && cam.getProperty(0xD1B0) == 0);
    }

    /**
     * The default SharedPreferences of the Robolectric application. It is the same store whose
     * values these tests write before a run and read back after it.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
