/*
 * Drives one PTP camera session from the start screen. onCameraReady registers this activity as
 * the capture listener, refreshes the storage location, the property buttons and the record
 * button, and can start live view, whose frames end in showFrame. Single, continuous and bulb
 * capture share the capturing, continuous, bulbActive and reviewPending flags; onCaptureComplete
 * and onNewObject clear or act on them, and updateLocks derives the two lock flags from them. Menu
 * actions start other screens and finish this one through leave(), passing getDeviceState() so
 * those screens can return here. Every preference change re-reads the live view settings through
 * the registered listener.
 */
package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ValdeRo.PassCard.AppLock;
import eu.chainfire.libdslr.CameraProperty;
import eu.chainfire.libdslr.CaptureListener;
import eu.chainfire.libdslr.DeviceInfo;
import eu.chainfire.libdslr.FrameArea;
import eu.chainfire.libdslr.LiveViewControl;
import eu.chainfire.libdslr.LiveViewOption;
import eu.chainfire.libdslr.NativeFilters;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PTPActivity;
import eu.chainfire.libdslr.PtpDevice;
import eu.chainfire.libdslr.PropertyFormatter;
import eu.chainfire.libdslr.StorageLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The start screen: live view, the property buttons, capture (single, continuous, bulb), video,
 * manual focus and the menu. The camera controls are bound once onCameraReady has succeeded.
 */
public class LiveViewActivity extends PTPActivity implements CaptureListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created with the activity, so posts run on its thread; live view frames, capture callbacks
     * and the next continuous shot all go through it.
     */
    Handler handler = new Handler();
    Context context = null;
    SharedPreferences prefs = null;

    // live view: filled by LiveViewFrameListener, DecodeTask and showFrame
    ArrayBlockingQueue<DecodeTask> decodeQueue = null;
    DecodeSlot[] decodeSlots = null;
    int nextSlot = 0;
    final long[] frameTimes = new long[10];
    long lastFrameTime = 0;
    int frameState = 0;
    FrameArea[] frameAreas = null;
    /** The live view image in its own pixels, and the AF box in it. */
    final Rect previewRect = new Rect();
    final Rect focusRect = new Rect();
    boolean liveViewRunning = false;
    /**
     * Set in onPause to whether live view was running, then read and cleared in onCameraReady.
     */
    private boolean resumeLiveView = false;

    // live view settings, read by initLiveView and on every change
    int filter = NativeFilters.NONE;
    int mirroring = NativeFilters.MIRROR_NONE;
    boolean bt601 = false;
    boolean nightMode = false;
    boolean rendererQuality = false;

    final ArrayList<PropertyButton> propertyButtons = new ArrayList<PropertyButton>();

    /** Set while the menu or full screen is up: property buttons ignore long presses. */
    boolean inputLocked = false;
    /** Set while a capture runs: the record button does nothing. */
    boolean controlsLocked = false;
    boolean capturing = false;
    boolean continuous = false;
    boolean bulbActive = false;
    boolean recording = false;
    boolean manualFocusActive = false;
    boolean fullScreen = false;
    /** Follow-shot in info mode: the newest image is named on this screen until the next one. */
    boolean followShot = false;
    /** The next image from the camera is the one this screen captured: review it. */
    private boolean reviewPending = false;
    /**
     * Uptime in milliseconds at which the bulb shutter opened; 0 means no bulb exposure is open.
     */
    private long bulbPressed = 0;
    /**
     * CAMERA unless the storage_location setting names something else and a camera is bound; see
     * updateStorageLocation.
     */
    StorageLocation storageLocation = StorageLocation.CAMERA;

    private ImageView liveViewImage = null;
    private View controls = null;
    View focusControls = null;
    private TextView statusText = null;
    private ListView menuList = null;
    ConfigurationAdapter menuAdapter = null;

    /** The intent that brings this screen back, for the screens started from it. */
    Intent getDeviceState() {
        Intent restore = new Intent();
        restore.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The component is named explicitly, and the no-animation flag keeps the return just as
        // instant as leave().
        restore.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.LiveViewActivity"));
        return restore;
    }

    private PtpDevice camera() {
        // updatePropertyButtons, setPropertyValue, capture and showCameraInfo call this without a
        // null check, so they need a bound camera.
        return (bindingConnection == null) ? null : bindingConnection.camera;
    }

    // ---- live view

    void startLiveView() {
        if ((bindingConnection == null) || (bindingConnection.liveView == null)) {
            // Without a live view control, liveViewRunning stays false and the focus controls are
            // not touched.
            return;
        }
        LiveViewControl liveView = bindingConnection.liveView;
        String resolution = prefs.getString("liveview_resolution", "default");
        // "default" leaves the camera's own resolution. Otherwise "high" maps to 高, "medium" to 中
        // and any other value to 低, and only on cameras that support it.
        if (!resolution.equals("default") && bindingConnection.camera.supportsLiveViewResolution()) {
            liveView.setResolution(resolution.equals("high") ? LiveViewOption.高 : (resolution.equals("medium") ? LiveViewOption.中 : LiveViewOption.低));
        }
        // The stored frame limit must be a decimal integer string; it defaults to 15.
        liveView.setFrameLimit(Integer.parseInt(prefs.getString("renderer_framelimit", "15")));
        // The previous run's queue and slots are dropped, not reused.
        decodeQueue = null;
        decodeSlots = null;
        // Set before start, because showFrame drops every frame while this is false.
        liveViewRunning = true;
        liveView.start(handler, new LiveViewFrameListener(this));
        updateFocusControls(focusControls);
    }

    void stopLiveView() {
        // Cleared first, so frames still in flight are dropped by showFrame.
        liveViewRunning = false;
        if ((bindingConnection != null) && (bindingConnection.liveView != null)) {
            bindingConnection.liveView.stop();
        }
        decodeQueue = null;
        // Manual focus ends with live view, since onFocusClick only drives focus while live view
        // runs.
        if (manualFocusActive && (camera() != null)) {
            camera().stopManualFocus();
            manualFocusActive = false;
        }
        updateFocusControls(focusControls);
    }

    /** First frame of a live view run: the settings that shape the frames are read. */
    void initLiveView() {
        readLiveViewSettings();
        lastFrameTime = 0;
        for (int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] = 0;
        }
    }

    private void readLiveViewSettings() {
        String[] filters = { "none", "exposure", "contrast", "peaking", "luminance", "channel" };
        String[] mirrorings = { "disabled", "x", "y", "x_y" };
        // An unknown stored value makes indexOf return -1, and max clamps it to 0 ("none", or
        // "disabled" for mirroring).
        filter = Math.max(0, Arrays.asList(filters).indexOf(prefs.getString("filter", "none")));
        mirroring = Math.max(0, Arrays.asList(mirrorings).indexOf(prefs.getString("mirroring", "disabled")));
        bt601 = prefs.getBoolean("BT601", false);
        nightMode = prefs.getBoolean("夜间模式", false);
        // Any value other than "quality" means performance.
        rendererQuality = prefs.getString("renderer_quality", "performance").equals("quality");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs for every key, even unrelated ones; the storage location is recomputed only for the
        // two storage keys.
        readLiveViewSettings();
        if ("storage_location".equals(key) || "storage_location_local".equals(key)) {
            updateStorageLocation();
        }
    }

    /** After each frame: the AF box follows the first AF area. */
    void onFrameProcessed() {
        if ((frameAreas != null) && (frameAreas.length > 0)) {
            // Only the first AF area is used. With no areas, focusRect keeps its last value.
            FrameArea area = frameAreas[0];
            focusRect.set(area.x, area.y, area.x + area.width, area.y + area.height);
        }
    }

    /** A decoded frame goes on screen; the slot shown before becomes free. */
    void showFrame(DecodeSlot slot, Bitmap bitmap) {
        // A frame that arrives after stop or while finishing leaves the slots and the screen
        // unchanged.
        if (!liveViewRunning || isFinishing()) {
            return;
        }
        if (decodeSlots != null) {
            // Exactly one slot is marked shown afterwards: the one holding the bitmap now on
            // screen.
            for (DecodeSlot other : decodeSlots) {
                other.shown = false;
            }
        }
        slot.bitmap = bitmap;
        slot.shown = true;
        previewRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Until an AF area is reported, the box is the top-left tenth of the frame; a 640x480
        // frame gives (0,0,64,48).
        if (focusRect.isEmpty()) {
            focusRect.set(0, 0, bitmap.getWidth() / 10, bitmap.getHeight() / 10);
        }
        liveViewImage.setImageBitmap(bitmap);
    }

    public void onLiveViewToggleClick(View view) {
        // Without a camera the toggle does nothing.
        if (camera() == null) {
            return;
        }
        if (liveViewRunning) {
            stopLiveView();
            // The last frame is removed, so a stale image does not stay on screen.
            liveViewImage.setImageBitmap(null);
        } else {
            startLiveView();
        }
    }

    public void onLiveViewClick(View view) {
        if (fullScreen) {
            setFullScreen(false);
        }
    }

    // ---- property buttons

    private void addPropertyButton(int id, long code, String title, boolean picker) {
        View view = findViewById(id);
        PropertyButton button = new PropertyButton(view, code, title, picker);
        // The view must exist in the layout; long presses go to LiveViewLongClickListener, which
        // inputLocked blocks.
        view.setOnLongClickListener(new LiveViewLongClickListener(this));
        propertyButtons.add(button);
    }

    /** Shows each property's value, and hides the buttons of properties the camera lacks. */
    void updatePropertyButtons() {
        for (PropertyButton button : propertyButtons) {
            CameraProperty property = camera().getProperty(button.propertyId);
            button.getView().setVisibility((property == null) ? View.GONE : View.VISIBLE);
            if (property == null) {
                continue;
            }
            // Rebuilt on every refresh from the camera's current list, so the picker always offers
            // what the camera allows now.
            button.pickerValues = new long[property.values.length];
            for (int i = 0; i < property.values.length; i++) {
                button.pickerValues[i] = property.values[i].value;
            }
            // The action button (53724) shows only its title and no value.
            String value = (button.propertyId == 53724L) ? "" : PropertyFormatter.format(button.propertyId, property.value);
            ((TextView) button.getView()).setText(button.title + "\n" + value);
        }
    }

    void showPropertyPickerDialog(final long propertyId, final long[] values) {
        // A null or empty list shows a message and no dialog.
        if ((values == null) || (values.length == 0)) {
            showMessage("此项没有可选的值", false);
            return;
        }
        String title = "";
        CharSequence[] labels = new CharSequence[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = PropertyFormatter.format(propertyId, values[i]);
        }
        // The title comes from the last matching button; it stays empty if no button matches.
        for (PropertyButton button : propertyButtons) {
            if (button.propertyId == propertyId) {
                title = button.title;
            }
        }
        createDialogBuilder(this)
                .setTitle(title)
                .setItems(labels, (dialog, which) -> setPropertyValue(propertyId, values[which]))
                .setNegativeButton("取消", null)
                .show().setCanceledOnTouchOutside(false);
    }

    void setPropertyValue(long propertyId, long value) {
        // The buttons are refreshed even after a refusal, so they show the value the camera
        // actually kept.
        if (!camera().setProperty(propertyId, value)) {
            showMessage("相机拒绝了这个值", false);
        }
        updatePropertyButtons();
    }

    /** True when the camera exposes in bulb: AE mode Bulb (0xD105 = 4) or shutter speed Bulb (12). */
    boolean isBulbMode() {
        // No camera counts as not bulb.
        if (camera() == null) {
            return false;
        }
        CameraProperty ae = camera().getProperty(0xD105L);
        CameraProperty shutter = camera().getProperty(53506L);
        return ((ae != null) && (ae.value == 4)) || ((shutter != null) && (shutter.value == 12));
    }

    // ---- capture

    public void onCaptureClick(View view) {
        // A running capture or bulb exposure, the open menu or full screen, or a missing camera
        // all block a new shot.
        if (!controlsLocked && !inputLocked && (camera() != null)) {
            capture();
        }
    }

    void capture() {
        capturing = true;
        // Only a single shot is reviewed; the shots of a continuous run are not.
        reviewPending = !continuous;
        // Locks are updated before the camera call, so the record button is already blocked while
        // the shot runs.
        updateLocks();
        camera().setCapturing(true);
        camera().capture(true, 0);
    }

    /** The continuous and bulb buttons, as the contcapbtn and bulbcapbtn settings say. */
    boolean onCaptureButtonTouch(View view, MotionEvent event) {
        if (inputLocked || (camera() == null)) {
            // Returns true even when it ignores the touch, so the event is always consumed.
            return true;
        }
        int action = event.getAction();
        boolean down = action == MotionEvent.ACTION_DOWN;
        boolean up = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL);
        if (view.getId() == R.id.button_contcap) {
            // "switch": the first press starts the run and the next press ends it. "hold": a press
            // starts it and release or cancel ends it. A shot already running still finishes;
            // onCaptureComplete then starts no new one.
            boolean hold = prefs.getString("contcapbtn", "switch").equals("hold");
            if (down && !continuous) {
                continuous = true;
                if (!capturing) {
                    capture();
                }
            } else if ((down && !hold) || (up && hold)) {
                continuous = false;
            }
        } else {
            boolean hold = prefs.getString("bulbcapbtn", "switch").equals("hold");
            // Outside bulb mode only a press reacts, with a message, so the release does not show
            // it twice.
            if (!isBulbMode()) {
                if (down) {
                    showMessage("相机未设成B门模式", false);
                }
            } else if (down && (bulbPressed == 0) && !capturing) {
                // The shutter is open from the press (or the first tap) to the release (or the second tap).
                bulbActive = true;
                prepareBulbCapture();
                // If beginBulb fails, this stays 0, which keeps the end branch below from calling
                // endBulb.
                bulbPressed = camera().beginBulb() ? SystemClock.uptimeMillis() : 0;
            } else if ((bulbPressed > 0) && ((down && !hold) || (up && hold))) {
                bulbPressed = 0;
                camera().endBulb();
            }
        }
        // The button looks pressed from the press until release or cancel.
        view.setPressed(down || (!up && view.isPressed()));
        return true;
    }

    /** Before a bulb exposure: live view pauses and the result is reviewed. */
    void prepareBulbCapture() {
        // Same flags as capture(), but the result is always reviewed, and the status line says a
        // bulb exposure is running.
        capturing = true;
        reviewPending = true;
        updateLocks();
        camera().setCapturing(true);
        statusText.setText("B门曝光中 ...");
    }

    @Override
    public void onCaptureComplete(int connId, boolean pending, boolean failed) {
        // A pending, unfailed report means the shot is not done yet: no flag changes.
        if (pending && !failed) {
            return;
        }
        capturing = false;
        bulbActive = false;
        if (camera() != null) {
            camera().setCapturing(false);
        }
        // In follow-shot info mode the status line keeps the last file name.
        if (!followShot) {
            statusText.setText("");
        }
        if (failed) {
            // A failure ends a continuous run and drops the pending review.
            continuous = false;
            reviewPending = false;
            showMessage("拍摄失败", false);
        } else if (continuous) {
            // Posted instead of called, so the next shot starts after this callback returns; the
            // check is repeated because the user may have stopped the run in between.
            handler.post(() -> {
                if (continuous && !capturing && (camera() != null)) {
                    capture();
                }
            });
        }
        updateLocks();
    }

    /** A new image on the camera: named in follow-shot info mode, else reviewed after a capture here. */
    @Override
    public void onNewObject(int connId, final ObjectInfo added) {
        // The base class handles the object first.
        super.onNewObject(connId, added);
        if ((added == null) || (camera() == null)) {
            return;
        }
        // The extension check ignores case, so "IMG.JPG" counts as a JPEG.
        boolean jpeg = added.filename.toLowerCase().endsWith(".jpg") || added.filename.toLowerCase().endsWith(".jpeg");
        if (followShot) {
            statusText.setText("新照片: " + added.filename);
        } else if (reviewPending && !continuous && jpeg) {
            reviewPending = false;
            // reviewPending is cleared even when review is "disabled"; any other value is parsed
            // as seconds.
            String review = prefs.getString("imagereview", "0");
            if (!review.equals("disabled")) {
                startActivity(ReviewActivity.createIntent(Integer.parseInt(review), false, true, 0, added, getDeviceState()));
                leave();
            }
        }
    }

    @Override
    public void onDevicePropertyChanged(int connId, long propertyCode, long value, int size) {
        super.onDevicePropertyChanged(connId, propertyCode, value, size);
        if (propertyCode == 0xD1B4L) {
            // Only the value 1 counts as recording.
            recording = value == 1;
            updateRecordButton();
        }
        // Every property change refreshes all buttons, not only the button of the changed
        // property.
        if (camera() != null) {
            updatePropertyButtons();
        }
    }

    // ---- video

    boolean canRecordVideo() {
        return (camera() != null) && (camera().getProperty(0xD1B4L) != null);
    }

    void startRecording() {
        // recording changes only when the camera accepts the value; the button text is refreshed
        // either way.
        if (camera().setProperty(0xD1B4L, 1L)) {
            recording = true;
        } else {
            showMessage("无法开始录像", false);
        }
        updateRecordButton();
    }

    void stopRecording() {
        if (camera().setProperty(0xD1B4L, 0L)) {
            recording = false;
        } else {
            showMessage("无法停止录像", false);
        }
        updateRecordButton();
    }

    private void updateRecordButton() {
        ((TextView) findViewById(R.id.button_record)).setText(recording ? "停止" : "录像");
    }

    private void updateStorageLocation() {
        // "camera", or no bound camera, means CAMERA.
        if (prefs.getString("storage_location", "camera").equals("camera") || (camera() == null)) {
            storageLocation = StorageLocation.CAMERA;
        } else {
            storageLocation = camera().getStorageLocation(prefs.getString("storage_location_local", null));
            StorageLocation[] locations = camera().getStorageLocations();
            // An unknown stored name falls back to the first location. With no locations at all,
            // storageLocation stays null.
            if ((storageLocation == null) && (locations.length > 0)) {
                storageLocation = locations[0];
            }
        }
    }

    // ---- manual focus

    public void onFocusClick(View view) {
        if (inputLocked || !liveViewRunning || (camera() == null)) {
            return;
        }
        // Each focus button's tag is a decimal step count, and "0" is the stop button. A drive the
        // camera refuses leaves manualFocusActive as it was.
        int steps = Integer.parseInt((String) view.getTag());
        if (steps == 0) {
            camera().stopManualFocus();
            manualFocusActive = false;
        } else if (camera().driveFocus(steps)) {
            manualFocusActive = true;
        }
        updateFocusControls(focusControls);
    }

    /** The focus controls show with live view; the stop button only while manual focus is on. */
    void updateFocusControls(View focusControls) {
        if (focusControls == null) {
            return;
        }
        // INVISIBLE keeps the controls' space in the layout, so the rest of the screen does not
        // shift.
        focusControls.setVisibility(liveViewRunning ? View.VISIBLE : View.INVISIBLE);
        focusControls.findViewById(R.id.button_focus_stop).setEnabled(manualFocusActive);
    }

    private void updateLocks() {
        // Derived only from these four states, so every change to fullScreen, the menu's
        // visibility, capturing or bulbActive must be followed by this call.
        inputLocked = fullScreen || ((menuList != null) && (menuList.getVisibility() == View.VISIBLE));
        controlsLocked = capturing || bulbActive;
    }

    // ---- menu

    public void onMenuClick(View view) {
        if (menuList.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    void showMenu() {
        if (camera() == null) {
            return;
        }
        // The adapter and its click listener are made once, the first time the menu opens with a
        // camera; every later opening only refreshes the rows.
        if (menuAdapter == null) {
            menuAdapter = new ConfigurationAdapter(this);
            menuList.setAdapter(menuAdapter);
            menuList.setOnItemClickListener(new SettingItemClickListener(this));
        }
        menuAdapter.notifyDataSetChanged();
        menuList.setVisibility(View.VISIBLE);
        updateLocks();
    }

    void hideMenu() {
        menuList.setVisibility(View.GONE);
        updateLocks();
    }

    /** Image review: the grid of all images (browse), or one image for reviewSeconds. */
    void openReview(boolean browse, int reviewSeconds) {
        startActivity(ReviewActivity.createIntent(reviewSeconds, false, !browse, 0, null, getDeviceState()));
        leave();
    }

    /**
     * Follow-shot in the mode stored by the follow-shot dialog: 0 full screen and 2 review open the
     * review screen following new images (until followshot_timeout passes without one); 1 info
     * stays here and names each new image. single shows only the large image whatever the mode.
     */
    void startFollowShot(boolean single) {
        int mode = Integer.parseInt(prefs.getString("followshot_mode", "0"));
        String timeout = prefs.getString("followshot_timeout", "disabled");
        // Info mode applies only when single is false; single always opens the review screen.
        if ((mode == 1) && !single) {
            followShot = true;
            statusText.setText("跟踪拍摄: 信息模式");
        } else {
            // A followshot_timeout of "disabled" becomes 0; any other value is parsed as a number,
            // so "30" becomes 30.
            startActivity(ReviewActivity.createIntent(0, true, single || (mode == 0), timeout.equals("disabled") ? 0 : Integer.parseInt(timeout), null, getDeviceState()));
            leave();
        }
    }

    /** Full screen shows only the live view image; a tap on it or back leaves full screen. */
    void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        controls.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        updateLocks();
    }

    /** HDR/AEB: the modes the camera allows, then HDRActivity. */
    void openHdr() {
        int[] modes = BracketSequencer.getModes(bindingConnection);
        // No allowed mode means a message and no dialog.
        if (modes.length == 0) {
            showMessage("相机当前的曝光模式不支持包围曝光", false);
            return;
        }
        String[] names = { "快门速度", "光圈", "ISO", "B门", "曝光补偿" };
        CharSequence[] labels = new CharSequence[modes.length];
        for (int i = 0; i < modes.length; i++) {
            // Each mode is an index into names; modes {0, 2} give the labels "快门速度" and "ISO".
            labels[i] = names[modes[i]];
        }
        createDialogBuilder(context)
                .setTitle("HDR/AEB")
                .setItems(labels, new ModeSelectClickListener(this, modes))
                .setNegativeButton("取消", null)
                .show().setCanceledOnTouchOutside(false);
    }

    /** Focus bracket. */
    void openFocusBracket() {
        startActivity(FocusBracketActivity.buildIntent(getDeviceState()));
        leave();
    }

    /** Time-lapse; in bulb mode the exposure length is asked first. */
    void openTimeLapse() {
        if (isBulbMode()) {
            // The field starts with the last stored bulbms; TimeLapseDurationClickListener handles
            // OK.
            EditText input = new EditText(context);
            input.setText(prefs.getString("bulbms", "1000"));
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.selectAll();
            createDialogBuilder(context)
                    .setView(input)
                    .setTitle("B门毫秒")
                    .setPositiveButton("OK", new TimeLapseDurationClickListener(this, input))
                    .setNegativeButton("取消", null)
                    .show().setCanceledOnTouchOutside(false);
        } else {
            startActivity(TimeLapseActivity.createLaunchIntent(getDeviceState()));
            leave();
        }
    }

    /** Camera info. */
    void showCameraInfo() {
        // Needs a bound camera, since camera() is not checked here.
        DeviceInfo info = camera().getDeviceInfo();
        createDialogBuilder(context)
                .setTitle("相机信息")
                .setMessage("制造商: " + info.manufacturer + "\n型号: " + info.model + "\n版本: " + info.deviceVersion + "\n序列号: " + info.serialNumber)
                .setPositiveButton("OK", null)
                .show().setCanceledOnTouchOutside(false);
    }

    /** Sync the camera's clock to the phone's. */
    void syncCameraTime() {
        new TimeSyncTask(this).execute();
    }

    void startWifiDirect() {
        startActivity(WiFiPassthroughActivity.createIntent(getDeviceState()));
        leave();
    }

    void showNotice(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Without a camera the camera-side settings are not available. */
    boolean isLimitedMode() {
        return camera() == null;
    }

    /** Images can also be kept on the phone when it has a folder for them. */
    boolean supportsLocalStorage() {
        // Requires a bound camera that reports at least one storage location.
        return (camera() != null) && (camera().getStorageLocations().length > 0);
    }

    private void leave() {
        // Zero transitions around finish() make the switch to the next screen instant.
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    // ---- lifecycle

    @Override
    public boolean onCameraReady(int connId) {
        // The base class decides readiness first; nothing is bound when it fails.
        boolean ready = super.onCameraReady(connId);
        if (ready) {
            PtpDevice camera = camera();
            // Capture callbacks are delivered through handler, on this activity's thread.
            camera.setCaptureListener(connId, handler, this);
            updateStorageLocation();
            updatePropertyButtons();
            updateRecordButton();
            // Live view starts with the screen (STARTUPLIVEVIEW), and again when the screen comes
            // back (the session hands the camera over again) if it ran when the screen was left.
            if (!liveViewRunning && (resumeLiveView || prefs.getString("STARTUPLIVEVIEW", "enabled").equals("enabled"))) {
                startLiveView();
            }
            // Cleared even when live view was already running, so a stale value does not carry
            // over to the next ready.
            resumeLiveView = false;
        }
        return ready;
    }

    @Override
    public void onStateChanged(int connId, boolean connected, boolean busy) {
        super.onStateChanged(connId, connected, busy);
        // The flag is cleared directly, without stopLiveView, and the focus controls hide.
        if (!connected && liveViewRunning) {
            liveViewRunning = false;
            updateFocusControls(focusControls);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the menu first, then leaves full screen, and only then leaves the screen.
        if (menuList.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else if (fullScreen) {
            setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        AppLock.ValdeRoProtect(this);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy, so changes are heard for the whole life
        // of the activity.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Read once before any frame, so the fields hold the stored values even before live view
        // starts.
        readLiveViewSettings();
        this.setContentView(R.layout.activity_liveview);
        liveViewImage = (ImageView) findViewById(R.id.image_liveview);
        controls = findViewById(R.id.layout_controls);
        focusControls = findViewById(R.id.layout_focus);
        statusText = (TextView) findViewById(R.id.text_status);
        menuList = (ListView) findViewById(R.id.list_menu);
        // Each button is tied to one property code; only the action button (53724) has no picker.
        addPropertyButton(R.id.button_shutter, 53506L, "快门", true);
        addPropertyButton(R.id.button_aperture, 53505L, "光圈", true);
        addPropertyButton(R.id.button_iso, 53507L, "ISO", true);
        addPropertyButton(R.id.button_afarea, 53690L, "对焦区域", true);
        addPropertyButton(R.id.button_evf, 53680L, "取景器输出", true);
        addPropertyButton(R.id.button_action, 53724L, "动作", false);
        findViewById(R.id.button_record).setOnTouchListener(new LiveViewTouchListener(this));
        // The continuous and bulb buttons share one handler, which tells them apart by view id.
        findViewById(R.id.button_contcap).setOnTouchListener(this::onCaptureButtonTouch);
        findViewById(R.id.button_bulbcap).setOnTouchListener(this::onCaptureButtonTouch);
        updateFocusControls(focusControls);
    }

    @Override
    protected void onPause() {
        // Remembers whether live view was running so onCameraReady can restart it; it is stopped
        // before the base class pauses.
        resumeLiveView = liveViewRunning;
        if (liveViewRunning) {
            stopLiveView();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Ends the registration made in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
}
