/*
 * Drives the on-screen side of a running time-lapse. setup binds the layout's views, resets
 * per-run state and swaps the setup panel for the interactive one, and hideInteractive swaps them
 * back and ends the run. Progress text and thumbnails from the callback methods are handed to the
 * UI thread through runOnUiThread. The plus and minus buttons share one click listener and step
 * camera properties through updateSetting, which also records an ISO choice that getIsoOrDefault
 * later returns. Stopping is cooperative: requestStop only raises a flag that isStopRequested
 * reports.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.chainfire.libdslr.NativeFilters;

class TimeLapseView implements TimeLapseCallback {

    final TimeLapseActivity activity;

    /**
     * These stay null until the first refreshSettings loads them, and SettingsRefresher reads them
     * directly.
     */
    eu.chainfire.libdslr.CameraProperty shutterSetting;
    eu.chainfire.libdslr.CameraProperty apertureSetting;
    eu.chainfire.libdslr.CameraProperty isoSetting;

    private ViewGroup setupPanel;
    private ViewGroup interactivePanel;

    TextView message;
    ImageView thumbnail;

    ViewGroup shutterAdjust;
    ViewGroup apertureAdjust;
    ViewGroup isoAdjust;

    TextView shutterText;
    TextView apertureText;
    TextView isoText;

    ImageView minusShutter;
    ImageView plusShutter;

    ImageView minusAperture;
    ImageView plusAperture;

    ImageView minusIso;
    ImageView plusIso;

    TextView cancelButton;

    /**
     * Null means the ISO has not been stepped since the last setup.
     */
    private Long isoOverride;

    /**
     * Set by SettingsRefresher when ISO reads 0, and cleared only in setup.
     */
    boolean isoUnavailable;
    boolean stopRequested;
    /**
     * True from setup until hideInteractive. It gates onSettingChanged and decides what
     * requestStop returns.
     */
    private boolean running;

    private View.OnClickListener clickListener;

    TimeLapseView(TimeLapseActivity act) {
        activity = act;
        shutterSetting = null;
        apertureSetting = null;
        isoSetting = null;
        setupPanel = null;
        interactivePanel = null;
        message = null;
        thumbnail = null;
        shutterAdjust = null;
        apertureAdjust = null;
        isoAdjust = null;
        shutterText = null;
        apertureText = null;
        isoText = null;
        minusShutter = null;
        plusShutter = null;
        minusAperture = null;
        plusAperture = null;
        minusIso = null;
        plusIso = null;
        cancelButton = null;
        isoOverride = null;
        isoUnavailable = false;
        stopRequested = false;
        running = false;

        // One listener instance is shared by all seven buttons bound in setup, and it receives
        // this view.
        clickListener = new SettingClickListener(this);
    }
    
    void updateSetting(eu.chainfire.libdslr.CameraProperty setting, boolean increase) {
        Long value;
        if (increase) {
            // A null result means no step is possible, and then nothing is sent to the camera.
            value = setting.next(false);
        } else {
            value = setting.previous(false);
        }
        if (value != null) {
            if (setting.code == 53507L) {
                // The value is remembered so getIsoOrDefault can return the user's ISO in place of
                // the caller's default.
                isoOverride = value;
            }
            activity.session.camera.setProperty(setting.code, value);
        }
    }

    private void showMessage(String message) {
        // Capture callbacks may arrive off the UI thread, so the text is applied through a posted
        // MessageRunnable.
        activity.runOnUiThread(new MessageRunnable(this, message));
    }

    // 53506: shutter, 53505: aperture, 53507: ISO
    private void loadSettings() {
        shutterSetting = activity.session.camera.getProperty(53506L);
        apertureSetting = activity.session.camera.getProperty(53505L);
        isoSetting = activity.session.camera.getProperty(53507L);
    }

    private void refreshSettings() {
        // Loads only when a setting is missing, so onSettingChanged reloads explicitly before
        // calling this.
        if (shutterSetting == null || apertureSetting == null || isoSetting == null) {
            loadSettings();
        }
        activity.runOnUiThread(new SettingsRefresher(this));
    }

    @Override
    public void showStartingInfo(int at, int seconds) {
        showMessage("开始于: " + String.valueOf(at) + "\n剩余: " + TimeFormatter.formatCountdown(seconds) + "\n等待中 ...");
    }

    @Override
    public void showCapturingInfo(int current, int frames, int remainingSeconds, int rechargeSeconds) {
        String msg = "拍 " + String.valueOf(current) + " of " + String.valueOf(frames) + " ...\n大概剩余时间: " + TimeFormatter.formatDuration(remainingSeconds) + "\n";
        // With 10 frames the recharge line appears for current up to 8 and is left out from 9 on.
        if (rechargeSeconds > 0 && current < (frames - 1)) {
            msg += "频闪充电: " + String.valueOf(rechargeSeconds) + " 秒" + '\n';
        }
        msg += "拍摄中 ...";
        showMessage(msg);
    }

    @Override
    public void showWaitingInfo(int current, int frames, int remainingSeconds, int totalSeconds, int rechargeSeconds) {
        // The overall line uses totalSeconds, while remainingSeconds is the countdown of the
        // current wait.
        String msg = "拍 " + String.valueOf(current) + " of " + String.valueOf(frames) + " ...\n剩余大概时间: " + TimeFormatter.formatDuration(totalSeconds) + "\n";
        if (rechargeSeconds > 0 && current < (frames - 1)) {
            msg += "频闪充电: " + String.valueOf(rechargeSeconds) + " 秒" + '\n';
        }
        msg += "等待中 ... " + TimeFormatter.formatDuration(remainingSeconds);
        
        showMessage(msg);
    }

    @Override
    public void showThumbnail(int handle, eu.chainfire.libdslr.ObjectInfo oi) {
        byte[] jpegData = activity.session.camera.getThumbnail(oi);
        // When the camera returns no data nothing is posted and the previous image stays.
        if (jpegData != null) {
            Bitmap bm = null;
            try {
                // crop to 16:9 around the vertical center
                Bitmap screen = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
                int wt = screen.getWidth();
                int ht = (int)((wt / 16f) * 9f);
                int off = (screen.getHeight() - ht) / 2;
                bm = Bitmap.createBitmap(wt, ht, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bm);
                c.drawBitmap(screen, new Rect(0, off, wt, off + ht), new Rect(0, 0, wt, ht), new Paint());

                NativeFilters.filterReview(bm, 0);
            } catch(Exception e) {
                bm = null;
            }

            activity.runOnUiThread(new ThumbnailRunnable(this, bm));
        }
    }

    @Override
    public void onSettingChanged(long id) {
        // Only shutter, aperture and ISO changes during a run trigger a reload and a redraw of the
        // read-outs.
        if (running && ((id == 53506L) || (id == 53505L) || (id == 53507L))) {
            loadSettings();
            refreshSettings();
        }
    }

    @Override
    public boolean requestStop() {
        // While running, the stop is left to the capture loop via the flag and false is returned.
        // When no run is active it returns true.
        if (running) {
            stopRequested = true;
            return false;
        }
        return true;
    }

    @Override
    public long getIsoOrDefault(long def) {
        // For example, with def 400 and an override of 800, the method returns 800.
        if (isoOverride != null) {
            def = isoOverride;
        }
        return def;
    }

    @Override
    public void setup() {
        // Does nothing when a run is already active. Otherwise it resets per-run state before
        // binding views, and binds the views before refreshSettings, whose refresher writes to
        // them.
        if (!running) {
            isoUnavailable = false;
            isoOverride = null;
            stopRequested = false;
            running = true;

            setupPanel = (ViewGroup)activity.findViewById(R.id.tl_setup);
            interactivePanel = (ViewGroup)activity.findViewById(R.id.tl_interactive);

            thumbnail = (ImageView)activity.findViewById(R.id.tl_thumbnail);
            message = (TextView)activity.findViewById(R.id.tl_message);

            shutterAdjust = (ViewGroup)activity.findViewById(R.id.tl_shutter_adjust);
            apertureAdjust = (ViewGroup)activity.findViewById(R.id.tl_aperture_adjust);
            isoAdjust = (ViewGroup)activity.findViewById(R.id.tl_iso_adjust);

            shutterText = (TextView)activity.findViewById(R.id.text_shutter);
            apertureText = (TextView)activity.findViewById(R.id.text_aperture);
            isoText = (TextView)activity.findViewById(R.id.text_iso);

            minusShutter = (ImageView)activity.findViewById(R.id.image_minus_shutter);
            plusShutter = (ImageView)activity.findViewById(R.id.image_plus_shutter);
            minusAperture = (ImageView)activity.findViewById(R.id.image_minus_aperture);
            plusAperture = (ImageView)activity.findViewById(R.id.image_plus_aperture);
            minusIso = (ImageView)activity.findViewById(R.id.image_minus_iso);
            plusIso = (ImageView)activity.findViewById(R.id.image_plus_iso);

            cancelButton = (TextView)activity.findViewById(R.id.tl_button_cancel_2);

            minusShutter.setOnClickListener(clickListener);
            plusShutter.setOnClickListener(clickListener);
            minusAperture.setOnClickListener(clickListener);
            plusAperture.setOnClickListener(clickListener);
            minusIso.setOnClickListener(clickListener);
            plusIso.setOnClickListener(clickListener);
            cancelButton.setOnClickListener(clickListener);

            refreshSettings();

            thumbnail.setImageResource(R.drawable.thumb_loading_big);
            message.setText("");
            
            setupPanel.setVisibility(View.GONE);
            interactivePanel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSavingMessage() {
        showMessage("等待文件保存完毕...");
    }

    @Override
    public void hideInteractive() {
        // Needs setup to have bound the panels first. Clearing running makes later setting changes
        // ignored and lets the next setup rebind.
        interactivePanel.setVisibility(View.GONE);
        setupPanel.setVisibility(View.VISIBLE);
        running = false;
    }

    @Override
    public boolean isStopRequested() {
        return stopRequested;
    }
}
