/*
 * Drives the LiveViewActivity's settings menu under Robolectric against a StubCamera started by
 * TestCamera. setUp stores a preference that turns off live view at startup, builds the activity
 * and waits until both the session and the service binding hold a camera, then opens the menu. The
 * helpers find a row by its SettingItem type, render its value text, and tap rows or dialog
 * buttons. They idle the main looper after every click, so dialog callbacks and list refreshes
 * have already run before the asserts. The tests cover the listed values, stored preferences,
 * camera property writes, and the entries that start other screens, capture or talk to the camera.
 */
package eu.chainfire.dslrcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.chainfire.TestCamera;
import eu.chainfire.libdslr.ImageQuality;
import eu.chainfire.libdslr.StorageLocation;
import eu.chainfire.stub.StubCamera;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The menu from the launcher, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The StubCamera returned by TestCamera.start. Tests read its properties, objects, clock and
     * last bulb time to see what the app actually sent.
     */
    private StubCamera cam;
    private SharedPreferences prefs;
    private ActivityController<LiveViewActivity> controller;
    private LiveViewActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        cam = TestCamera.start();
        TestCamera.createService();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // This is written with commit before buildActivity, so the value is already stored when
        // the activity is created.
        prefs.edit().putString("STARTUPLIVEVIEW", "disabled").commit();
        controller = Robolectric.buildActivity(LiveViewActivity.class).setup();
        activity = controller.get();
        // The menu is only opened once the session has delivered a camera and the bound service
        // holds one as well. Tests read and write camera values through them. The wait gives up
        // after 30000 ms.
        TestCamera.waitFor("camera ready", () -> (activity.session != null) && activity.session.isCameraDelivered()
                && (activity.bindingConnection != null) && (activity.bindingConnection.camera != null), 30000);
        activity.findViewById(R.id.button_menu).performClick();
        list = activity.findViewById(R.id.list_menu);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestCamera.stop();
    }

    /**
     * Returns the adapter position of the first row whose SettingItem type matches. Rows are found
     * by type rather than by a fixed index. When no row has that type it throws AssertionError, so
     * a missing entry fails the test with its type number.
     */
    private int position(int type) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SettingItem) adapter.getItem(i)).type == type) return i;
        }
        throw new AssertionError("no entry " + type);
    }

    private String shown(int type) {
        // Asks the adapter for a fresh row view instead of reading a ListView child, so it also
        // works for rows that are scrolled off screen. The description field of that row holds the
        // entry's current value text.
        View row = list.getAdapter().getView(position(type), null, list);
        return ((TextView) row.findViewById(R.id.description)).getText().toString();
    }

    /** Taps the menu entry as the list does; returns the dialog it opened, if any. */
    private AlertDialog tap(int type) {
        int p = position(type);
        // performItemClick gets the row view, and both the position and the id are set to p. It
        // reaches the list's item click listener the same way a real tap does.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        // Runs the posted work so any dialog the tap opens is already showing.
        // getLatestAlertDialog returns the last dialog shown, which is an older one when the tap
        // opened nothing.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        // getButton needs a dialog that is showing, which is why this is only called on dialogs
        // returned by tap. The looper is idled afterwards so the button's handler has finished.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuListsEntriesWithTheirValues() {
        ListAdapter adapter = list.getAdapter();
        // 39 rows in all, counting heading rows such as the one at position 0.
        assertEquals(39, adapter.getCount());
        View heading = adapter.getView(0, null, list);
        assertEquals("选项", ((TextView) heading.findViewById(R.id.divider)).getText().toString());
        // A heading row shows only its divider text; its title view is gone.
        assertEquals(View.GONE, heading.findViewById(R.id.title).getVisibility());
        View filter = adapter.getView(position(SettingItem.FILTER), null, list);
        assertEquals("滤镜", ((TextView) filter.findViewById(R.id.title)).getText().toString());
        assertEquals("无", shown(SettingItem.FILTER));
        assertEquals(new ImageQuality(0).toString(), shown(SettingItem.IMAGE_QUALITY));
        assertEquals("仅相机", shown(SettingItem.STORAGE_LOCATION));
        assertEquals("默认", shown(SettingItem.LIVEVIEW_RESOLUTION));
        // every default value has its text
        for (int i = 0; i < adapter.getCount(); i++) {
            SettingItem item = (SettingItem) adapter.getItem(i);
            // Read-only rows are skipped. Every editable entry's default value must map to a text
            // other than Unknown, and the item's label is used as the failure message.
            if (!item.readOnly) assertNotEquals(item.label, "Unknown", item.getDisplayValue());
        }
    }

    @Test
    public void liveViewSizeEntryWithoutCameraIsUnavailable() {
        // Stopping the camera while the menu stays open makes the service drop its camera. The
        // wait checks this through bindingConnection.camera.
        TestCamera.stop();
        TestCamera.waitFor("the lost link", () -> activity.bindingConnection.camera == null, 10000);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("暂不可用", shown(SettingItem.LIVEVIEW_RESOLUTION));
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog after the tap is the same object as before it, so tapping the entry
        // without a camera opens no new dialog.
        assertEquals(lost, tap(SettingItem.LIVEVIEW_RESOLUTION));
    }

    @Test
    public void listAndTwoButtonSettingsAreStoredAndShown() {
        AtomicInteger refreshes = new AtomicInteger();
        // Counts the adapter's change notifications, which shows that storing a setting also
        // refreshes the list.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshes.incrementAndGet();
            }
        });
        // Item 3 of the mirroring dialog is stored as x_y and is then shown with its own text.
        shadowOf(tap(SettingItem.MIRRORING)).clickOnItem(3);
        assertEquals("x_y", prefs.getString("mirroring", null));
        assertEquals("水平和垂直", shown(SettingItem.MIRRORING));
        assertTrue(refreshes.get() > 0);

        // For a two-button setting, the positive button stores quality and also sets the
        // activity's rendererQuality field.
        press(tap(SettingItem.RENDERER_QUALITY), DialogInterface.BUTTON_POSITIVE);
        assertEquals("quality", prefs.getString("renderer_quality", null));
        assertEquals("质量", shown(SettingItem.RENDERER_QUALITY));
        assertTrue(activity.rendererQuality);

        // The negative button stores disabled. Changing a setting leaves the menu visible.
        press(tap(SettingItem.STORAGE_GALLERY), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("disabled", prefs.getString("gallery", null));
        assertEquals("禁用", shown(SettingItem.STORAGE_GALLERY));
        assertEquals(View.VISIBLE, list.getVisibility()); // settings leave the menu up
    }

    @Test
    public void imageQualityIsChangedOnTheCamera() {
        AlertDialog editor = tap(SettingItem.IMAGE_QUALITY);
        // The dialog item at index 3 reads the same as new ImageQuality(3), so the item index and
        // the quality value line up.
        assertEquals(new ImageQuality(3).toString(), shadowOf(editor).getItems()[3].toString());
        int p = position(SettingItem.IMAGE_QUALITY);
        // Scrolls the row into view, so its on-screen child, which was built with the old value,
        // can be checked afterwards for a refresh.
        list.setSelection(p); // the row on screen, showing the old value
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(editor).clickOnItem(3);
        // Choosing index 3 writes 3 to the StubCamera's property 0xD120.
        assertEquals(3L, cam.getProperty(0xD120));
        shadowOf(Looper.getMainLooper()).idle();
        // ListView children cover only the visible rows, so the child index is the adapter
        // position minus the first visible position.
        View row = list.getChildAt(p - list.getFirstVisiblePosition());
        assertEquals(new ImageQuality(3).toString(), ((TextView) row.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void followShotInfoModeNamesTheNewImage() {
        // Item 1 of the dialog opened by entry type 0x1002 changes the status line, and the
        // capture below then changes it again.
        shadowOf(tap(0x1002)).clickOnItem(1);
        TextView status = activity.findViewById(R.id.text_status);
        assertEquals("跟踪拍摄: 信息模式", status.getText().toString());
        activity.findViewById(R.id.button_capture).performClick();
        TestCamera.waitFor("capture complete", () -> !activity.capturing, 10000);
        // Lets one more second of wall time pass before the check, so the asserted status text is
        // the one still shown after that delay.
        long second = System.currentTimeMillis() + 1000;
        TestCamera.waitFor("a second", () -> System.currentTimeMillis() > second, 5000);
        assertEquals("新照片: IMG_0001.JPG", status.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void imageReviewOpensTheReviewScreen() {
        // Entry 0x1001 hides the menu, starts ReviewActivity and finishes this activity.
        tap(0x1001);
        assertEquals(View.GONE, list.getVisibility());
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncTimeAndTimedBulbReachTheCamera() {
        tap(0x100b);
        // The StubCamera records the last date and time it was sent. It is non-null once entry
        // 0x100b has reached the camera.
        TestCamera.waitFor("camera clock set", () -> cam.getLastDateTime() != null, 10000);

        // Reopens the menu before each further tap.
        activity.showMenu();
        tap(0x1003);
        // While isBulbMode is false, entry 0x1003 shows this error message instead of asking for a
        // duration.
        assertEquals("相机未设成B门模式", shadowOf(activity.alertDialog).getMessage().toString());

        // Writing 12 to 0xD102 on the camera makes isBulbMode true once the app has seen the
        // change.
        cam.setProperty(0xD102, 12);
        TestCamera.waitFor("bulb mode", () -> activity.isBulbMode(), 10000);
        activity.showMenu();
        AlertDialog duration = tap(0x1003);
        ((EditText) shadowOf(duration).getView()).setText("");
        press(duration, DialogInterface.BUTTON_POSITIVE);
        assertEquals("毫秒数不合法!", shadowOf(activity.alertDialog).getMessage().toString());
        // An empty duration is rejected with an error message, and the camera's last bulb value
        // stays at -1.
        assertEquals(-1L, cam.getLastBulbMs());

        activity.showMenu();
        duration = tap(0x1003);
        ((EditText) shadowOf(duration).getView()).setText("300");
        press(duration, DialogInterface.BUTTON_POSITIVE);
        // A duration of 300 reaches the camera as an exposure of at least 300 and is stored under
        // bulbms.
        TestCamera.waitFor("bulb exposure", () -> cam.getLastBulbMs() >= 300, 10000);
        assertEquals("300", prefs.getString("bulbms", null));
    }

    @Test
    public void storageBothLeavesTheCaptureInTheLocalPath() throws Exception {
        // Item 1 of the storage location list is stored as both.
        shadowOf(tap(SettingItem.STORAGE_LOCATION)).clickOnItem(1);
        assertEquals("both", prefs.getString("storage_location", null));
        assertEquals("相机和手机", shown(SettingItem.STORAGE_LOCATION));
        StorageLocation[] paths = activity.bindingConnection.camera.getStorageLocations();
        // Picks the last of the camera's storage locations. Its id is stored, and its name begins
        // the shown text.
        int last = paths.length - 1;
        shadowOf(tap(SettingItem.STORAGE_LOCATION_LOCAL)).clickOnItem(last);
        assertEquals(paths[last].getId(), prefs.getString("storage_location_local", null));
        assertTrue(shown(SettingItem.STORAGE_LOCATION_LOCAL).startsWith(paths[last].getName()));

        // Hides the menu before the capture button is pressed.
        activity.hideMenu();
        activity.findViewById(R.id.button_capture).performClick();
        File image = new File(paths[last].getPath(), "IMG_0001.JPG");
        // Waits up to 15 s until the file on the phone has the same length as the camera's single
        // object, then compares the bytes. An object count of 1 shows the image also stays on the
        // camera.
        TestCamera.waitFor("the image on the phone", () -> image.length() > 0
                && (cam.getObjectCount() == 1) && (image.length() == cam.getObjects().get(0).data.length), 15000);
        assertArrayEquals(cam.getObjects().get(0).data, Files.readAllBytes(image.toPath()));
    }
}
