package eu.chainfire.libdslr;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * Logging and the checks the connect messages depend on. Callers guard their detail logging with
 * debug, which is off by default.
 */
public class CameraUtils {
    public static boolean debug = false;
    private static final String TAG = "libdslr";

    public static void log(String message) {
        log(message, false);
    }

    /** info: at info level, shown with the default log filters; otherwise at debug level. */
    public static void log(String message, boolean info) {
        if (info) {
            Log.i(TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    public static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** The finder of the running service: it holds the camera connections. */
    public static CameraFinder getCameraFinder() {
        return CameraFinder.getInstance(null);
    }

    /** True when the Android device offers the USB host API. */
    public static boolean hasUsbHost(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** True when the kernel shows a USB bus, whether or not the USB host API is offered. */
    public static boolean hasUsbHardware() {
        return new File("/dev/bus/usb").isDirectory();
    }
}
