package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.BindingConnection;
import eu.chainfire.libdslr.ObjectInfo;

/**
 * Starts time-lapse runs on one connection, and formats their times.
 */
class CaptureActivity {
    /**
     * Used by a run that is given no listener (HDR shots, which report through the progress
     * dialog instead): it shows nothing and never asks to stop.
     */
    static final TimeLapseCallback defaultTimeLapseListener = new TimeLapseCallback() {
        public void setup() { }
        public void showStartingInfo(int at, int seconds) { }
        public void showCapturingInfo(int current, int frames, int remainingSeconds, int rechargeSeconds) { }
        public void showWaitingInfo(int current, int frames, int remainingSeconds, int totalSeconds, int rechargeSeconds) { }
        public void showThumbnail(int handle, ObjectInfo oi) { }
        public void showSavingMessage() { }
        public void hideInteractive() { }
        public void onSettingChanged(long id) { }
        public boolean requestStop() { return true; }
        public boolean isStopRequested() { return false; }
        public long getIsoOrDefault(long def) { return def; }
    };

    final BindingConnection connection;

    CaptureActivity(BindingConnection connection) {
        this.connection = connection;
    }

    /**
     * Each call runs a new TimeLapseCapture with the same arguments.
     */
    boolean startSequence(int cameraId, Handler handler, Context context, int startTime,
            boolean showProgress, int intervalMs, int shotCount, int mode,
            int bulbMs, int hdrMode, int hdrCenter, int hdrStep,
            int hdrShots, int afMode, TimeLapseCallback listener,
            Runnable onSuccess, Runnable onPartial, Runnable onFailure) {
        return new TimeLapseCapture(this).configure(cameraId, handler, context, startTime,
                showProgress, intervalMs, shotCount, mode,
                bulbMs, hdrMode, hdrCenter, hdrStep,
                hdrShots, afMode, listener,
                onSuccess, onPartial, onFailure);
    }

    /**
     * Words to a tenth of a second: 2000 gives "2.0 秒", 198000 gives "3 分 18.0 秒".
     */
    static String formatDuration(int ms) {
        String ret = "";
        if (ms >= 3600000) ret += String.valueOf(ms / 3600000) + " 小时 ";
        if (ms >= 60000) ret += String.valueOf((ms / 60000) % 60) + " 分 ";
        return ret + String.valueOf((ms / 1000) % 60) + "." + String.valueOf((ms / 100) % 10) + " 秒";
    }

    /**
     * Clock style to a tenth of a second: 61900 gives "0:01:01.9".
     */
    static String formatMillis(int ms) {
        return formatSeconds(ms / 1000) + "." + String.valueOf((ms / 100) % 10);
    }

    /**
     * Clock style: 7200 gives "2:00:00".
     */
    static String formatSeconds(int s) {
        return TimeFormatter.formatCountdown(s);
    }
}
