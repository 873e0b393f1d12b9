/*
 * Background loop that takes thumbnail requests from the review adapter's shared queue, fetches
 * each image's thumbnail from the camera, decodes it and hands it to the UI thread. The queue is
 * shared with the UI side and locked only while a request is taken. Cancelling the task ends the
 * loop.
 */
package eu.chainfire.dslrcontroller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import eu.chainfire.libdslr.PtpDevice;

/**
 * Loads the adapter's queued thumbnails from the camera, newest request first, until cancelled.
 * It runs on the thread pool, so the review's other tasks are not queued behind it.
 */
class ThumbnailLoaderTask extends AsyncTask<Integer, ThumbnailRequest, Void> {
    final ReviewAdapter adapter;

    ThumbnailLoaderTask(ReviewAdapter reviewAdapter) {
        this.adapter = reviewAdapter;
    }

    void startTask(Integer... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        while (!isCancelled()) {
            ThumbnailRequest request = null;
            // While loadingEnabled is false the queue is left alone and the loop only sleeps, so
            // requests stay queued for later.
            if (this.adapter.loadingEnabled) {
                synchronized (this.adapter.thumbnailRequests) {
                    if (this.adapter.thumbnailRequests.size() > 0) {
                        request = this.adapter.thumbnailRequests.remove(0);
                    }
                }
            }
            if (request == null) {
                try {
                    // Polls every 50 ms when idle; an interrupt ends the loop the same way a
                    // cancel does.
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            PtpDevice camera = this.adapter.activity.bindingConnection.camera;
            // With no camera the data is null, so the request is dropped with no bitmap.
            byte[] data = camera == null ? null : camera.getThumbnail(request.item.primaryObject);
            if (data != null) {
                try {
                    request.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                } catch (OutOfMemoryError e) {
                    request.bitmap = null;
                }
            }
            // An image without a thumbnail keeps the placeholder.
            if (request.bitmap != null) {
                publishProgress(request);
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(ThumbnailRequest... requests) {
        // Each publishProgress passes one request, so only the first element is used; show runs
        // here on the UI thread.
        requests[0].show();
    }
}
