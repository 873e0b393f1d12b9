/*
 * Exercises ReviewActivity's grid, thumbnails, delete and move against the StubCamera. Each test
 * has the camera take its shots first and builds the activity with createIntent. It then waits for
 * the item loader to finish listing before pressing the delete or move dialog buttons. The checks
 * cover the camera's remaining objects, the adapter's items and the files written to the phone.
 * The activity controller is kept in a field so tearDown can destroy it before the camera stops.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Review against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class ReviewTest {
    private StubCamera cam;
    /**
     * Holds whichever activity controller a test built, including one that was only created, so
     * tearDown can destroy it.
     */
    private ActivityController<ReviewActivity> screen;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        TestCamera.createService();
    }

    @After
    public void tearDown() {
        if (screen != null) screen.destroy(); // ends the thumbnail loader
        TestCamera.stop();
    }

    /**
     * Polls cond, advancing the paused main looper by 20 ms and sleeping 10 ms each round, and
     * fails after 30 s.
     */
    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Takes the shots, opens review and waits until every image is listed. */
    private ReviewActivity open(int shots) throws InterruptedException {
        return open(shots, null);
    }

    /**
     * Each cam.shoot(0) adds a shot before the activity starts, so the loader lists all of them.
     * restore is passed to createIntent; the delete-all test uses it to check which screen review
     * opens afterwards.
     */
    private ReviewActivity open(int shots, Intent restore) throws InterruptedException {
        for (int i = 0; i < shots; i++) cam.shoot(0);
        screen = Robolectric.buildActivity(ReviewActivity.class,
                ReviewActivity.createIntent(0, false, false, 0, null, restore)).setup();
        ReviewActivity review = screen.get();
        // itemLoader is still null until listing has begun, so it is checked before isFinished.
        waitFor("the list", () -> review.itemLoader != null && review.itemLoader.isFinished());
        return review;
    }

    /**
     * Idles first so the dialog opened by the previous click is showing, then presses the button.
     * It idles again so the next dialog or task has started.
     */
    private static void click(int button) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridListsShotsWithThumbnailsAndShowsTheNewestLarge() throws Exception {
        cam.setProperty(0xD120, 4); // RAW+JPEG: two files a shot
        ReviewActivity review = open(3);
        // Three shots of two files each give three items, because a JPG and its CR2 share one
        // item.
        assertEquals(3, review.adapter.getCount());
        // Position 0 holds the newest shot.
        ReviewItem newest = review.adapter.getItem(0);
        assertEquals("IMG_0003.JPG", newest.primaryObject.filename);
        assertEquals("IMG_0003.CR2", newest.secondaryObject.filename);
        // The thumbnail cache holds one entry per item.
        waitFor("the thumbnails", () -> review.adapter.thumbnailCache.size() == 3);
        GridView grid = review.findViewById(R.id.grid_review);
        ImageView first = grid.getChildAt(0).findViewById(R.id.image_option_item);
        // the camera's thumbnail (a cell may be decoded twice, and the cache is soft)
        byte[] thumb = cam.getObjects().stream().filter(o -> o.filename.equals("IMG_0003.JPG")).findFirst().get().thumb;
        // The expected bitmap is decoded from the camera object's own thumb bytes and compared
        // with sameAs. A cell that is decoded a second time therefore still matches.
        Bitmap expected = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        waitFor("the first thumbnail", () -> first.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) first.getDrawable()).getBitmap().sameAs(expected));
        TextView status = review.findViewById(R.id.text_status);
        // An empty status text is taken as the large preview having been decoded.
        waitFor("the decoded image", () -> status.getText().length() == 0);
        assertNotNull(((ImageView) review.findViewById(R.id.image_preview)).getDrawable());
    }

    @Test
    public void deleteOfOneChosenImageRemovesItFromCameraAndGrid() throws Exception {
        ReviewActivity review = open(3);
        // Of three shots, position 1 is the second newest, IMG_0002, which is the file checked as
        // gone at the end.
        ReviewItem chosen = review.adapter.getItem(1);
        review.findViewById(R.id.image_delete).performClick();
        click(DialogInterface.BUTTON_NEUTRAL); // 选择删除: the shown image is selected
        GridView grid = review.findViewById(R.id.grid_review);
        grid.performItemClick(grid.getChildAt(0), 0, 0); // unselect the shown one
        // With position 0 clicked off and position 1 clicked on, the chosen item is the first
        // selected item.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        assertSame(chosen, review.adapter.getSelectedItems()[0]);
        // This button starts deleting the selection. deleting turns false when it has ended.
        review.findViewById(R.id.image_options).performClick();
        waitFor("the delete", () -> !review.deleting);
        // Only the chosen item leaves the grid and the camera, so two remain on both.
        assertEquals(2, review.adapter.getCount());
        assertFalse(review.adapter.getPosition(chosen) > -1);
        assertEquals(2, cam.getObjectCount());
        for (StubCamera.StubObject o : cam.getObjects()) assertFalse(o.filename.equals("IMG_0002.JPG"));
    }

    @Test
    public void deleteAllEmptiesTheCameraAndReturnsThroughTheRestoreIntent() throws Exception {
        // Two shots, and a TimeLapseActivity launch intent as the restore intent.
        ReviewActivity review = open(2, TimeLapseActivity.createLaunchIntent(null));
        review.findViewById(R.id.image_delete).performClick();
        click(DialogInterface.BUTTON_POSITIVE); // 全部删除
        // Two dialogs come one after the other: the delete option, then its confirmation.
        click(DialogInterface.BUTTON_POSITIVE); // confirmed
        waitFor("the delete", () -> !review.deleting);
        assertEquals(0, cam.getObjectCount());
        // With the camera empty, review starts the activity from the restore intent.
        assertEquals(TimeLapseActivity.class.getName(),
                shadowOf(review).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moveOfAllLeavesEveryFileInTheLocalPath() throws Exception {
        // Stores the app storage location before the activity starts, so it is in place for the
        // move.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("storage_location_local", "app").commit();
        cam.setProperty(0xD120, 4);
        ReviewActivity review = open(2);
        review.findViewById(R.id.image_move).performClick();
        // Two dialogs: the move option, then the list whose item 0 picks every file.
        click(DialogInterface.BUTTON_POSITIVE); // 全部传送
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 全部文件
        // moveTask is null once the move has ended.
        waitFor("the move", () -> review.moveTask == null);
        File folder = new File(review.bindingConnection.camera.getStorageLocation("app").getPath());
        // Two shots of two files each leave four objects, and all of them are still on the camera
        // after the move. Each file in the app folder must equal its object's bytes, and the
        // filename is used as the failure message.
        assertEquals(4, cam.getObjectCount());
        for (StubCamera.StubObject o : cam.getObjects()) {
            assertArrayEquals(o.filename, o.data, Files.readAllBytes(new File(folder, o.filename).toPath()));
        }
    }

    @Test
    public void deleteAllBeforeTheListIsLoadedAsksToWait() throws Exception {
        cam.shoot(0);
        // Only create() runs, not setup(), and the item list is not waited for before the delete
        // options are shown.
        screen = Robolectric.buildActivity(ReviewActivity.class,
                ReviewActivity.createIntent(0, false, false, 0, null, null)).create();
        ReviewActivity review = screen.get();
        new ShowDeleteOptionsRunnable(review).run();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("加载中，请一分钟后重试",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Delete-all is refused with a message asking to retry later, and the camera keeps its one
        // object.
        assertEquals(1, cam.getObjectCount());
    }
}
