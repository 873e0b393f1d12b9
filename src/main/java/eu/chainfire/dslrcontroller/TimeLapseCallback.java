package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.ObjectInfo;

/**
 * What a time-lapse run reports to, and asks of, the screen while it runs.
 */
interface TimeLapseCallback {
    void setup();

    void showStartingInfo(int at, int seconds);

    void showCapturingInfo(int current, int frames, int remainingSeconds, int rechargeSeconds);

    void showWaitingInfo(int current, int frames, int remainingSeconds, int totalSeconds, int rechargeSeconds);

    void showThumbnail(int handle, ObjectInfo oi);

    void showSavingMessage();

    void hideInteractive();

    void onSettingChanged(long id);

    /** Returns true when nothing is running, so the caller may leave. */
    boolean requestStop();

    boolean isStopRequested();

    /** The ISO picked during the run, else def. */
    long getIsoOrDefault(long def);
}
