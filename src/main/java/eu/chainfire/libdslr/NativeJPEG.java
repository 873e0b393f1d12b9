package eu.chainfire.libdslr;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/** JPEG decoding into a given bitmap. There is no native library: loaded stays false. */
public class NativeJPEG {
    public static boolean loaded = false;

    /** Decodes the stream and draws it into bitmap; 1 on success, 0 on failure. */
    public static int decodeJPEGStream(Bitmap bitmap, InputStream in, byte[] buffer) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inTempStorage = buffer;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeStream(in, null, options);
        if (decoded == null) {
            return 0;
        }
        new Canvas(bitmap).drawBitmap(decoded, 0, 0, null);
        decoded.recycle();
        return 1;
    }
}
