/*
 * Works in one background pass: doInBackground downloads the item's primary object into review.jpg
 * under the cache folder, posts a DecodingTextRunnable to the activity's handler, decodes the file
 * with a power-of-two sample size and deletes it again. onPostExecute then hands the item and the
 * bitmap, which is null whenever any step stopped early, to ReviewActivity.onImageDecoded.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PtpDevice;

import java.io.File;

/**
 * Downloads the item's JPEG to the cache, then decodes it at most 2048 pixels wide or high for the
 * large view. Runs on the serial executor, so two of them never share the cache file.
 */
class ImageDecodeTask extends AsyncTask<ReviewItem, Void, Bitmap> {
    final ReviewActivity activity;
    private ReviewItem item = null;

    ImageDecodeTask(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }

    @Override
    protected Bitmap doInBackground(ReviewItem... items) {
        // Kept in a field because onPostExecute receives only the bitmap, yet onImageDecoded needs
        // the item too.
        this.item = items[0];
        ObjectInfo object = this.item.primaryObject;
        PtpDevice camera = this.activity.bindingConnection.camera;
        // Cancelled, no camera, or not a JPEG: no download happens, and onImageDecoded gets a null
        // bitmap.
        if (isCancelled() || camera == null || !ReviewItem.isJpeg(object)) {
            return null;
        }
        File file = new File(this.activity.getCacheDir(), "review.jpg");
        // A failed download, or a cancel that arrives during it, removes whatever part of the file
        // was written.
        if (!camera.downloadObject(object.handle, object.size, object.filename, file.getPath(), null) || isCancelled()) {
            file.delete();
            return null;
        }
        this.activity.handler.post(new DecodingTextRunnable(this.activity));
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size into outWidth and outHeight and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles until the longer side fits, using integer division. For 6000x4000: 6000/1
            // and 6000/2 = 3000 are both above 2048, while 6000/4 = 1500 is not, so the sample
            // size is 4 and the result is about 1500x1000.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
        }
        file.delete();
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        this.activity.onImageDecoded(this.item, bitmap);
    }
}
