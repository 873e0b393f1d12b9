package eu.chainfire.libdslr;

/**
 * What the camera search tells the screen that started it (CameraSession.init). Called on the
 * searching thread, before init returns.
 */
public interface CameraCallback {
    /**
     * A camera answered at the WiFi gateway but gave no session: pairedElsewhere when it took the
     * PTP/IP link but refused to open a session (it is serving another device or app), otherwise
     * the link itself could not be made.
     */
    void onCameraUnavailable(boolean pairedElsewhere);
}
