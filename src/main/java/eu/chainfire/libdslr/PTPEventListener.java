package eu.chainfire.libdslr;

/** Camera events as a screen receives them from its connection. */
public interface PTPEventListener {
    /** The camera session is open; returns true when the screen may use the camera. */
    boolean onCameraReady(int connectionId);

    void onStateChanged(int connectionId, boolean connected, boolean busy);

    /** An object was added on the camera. */
    void onNewObject(int connectionId, ObjectInfo objectInfo);

    /** A device property changed to value. */
    void onDevicePropertyChanged(int connectionId, long propertyCode, long value, int size);

    void onTimerTick(int msecs, long id);

    /** A command finished; the receiver recycles the result. */
    void onResultReceived(int connectionId, CommandResult result);
}
