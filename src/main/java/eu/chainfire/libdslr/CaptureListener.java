package eu.chainfire.libdslr;

public interface CaptureListener {
    /** pending: more of the capture is still to come; failed: the capture failed. */
    void onCaptureComplete(int connectionId, boolean pending, boolean failed);
}
