/*
 * Reads the camera's object list in the background: start widens each storage id to an unsigned
 * long and runs the task on the thread pool. doInBackground walks each storage's handles from last
 * to first and publishes every non-folder ObjectInfo, and onProgressUpdate adds them one by one to
 * ReviewActivity. finished is set both on completion and on cancel, but only completion calls
 * onItemsLoaded.
 */
package eu.chainfire.dslrcontroller;

import android.os.AsyncTask;

import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.PtpDevice;

import java.util.ArrayList;

/**
 * Lists the camera's images, newest first, and hands each file to the activity on the UI thread.
 * Folders (format 0x3001, association) are skipped.
 */
class ItemLoaderTask extends AsyncTask<Long, ObjectInfo, Void> {
    final ReviewActivity activity;
    /**
     * Volatile because it is set in the UI thread callbacks and may be read from another thread.
     */
    private volatile boolean finished = false;

    ItemLoaderTask(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }

    /** True once every file is in the grid, or the task was cancelled. */
    boolean isFinished() {
        return this.finished;
    }

    void start(ArrayList<Integer> storageIds) {
        Long[] ids = new Long[storageIds.size()];
        for (int i = 0; i < ids.length; i++) {
            // The mask reads the int as unsigned. For example, 0x80000001 becomes 2147483649
            // instead of a negative long.
            ids[i] = Long.valueOf(storageIds.get(i).intValue() & 0xFFFFFFFFL);
        }
        // With the thread pool executor, this task runs beside tasks queued on AsyncTask's default
        // serial executor instead of waiting behind them.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ids);
    }

    @Override
    protected Void doInBackground(Long... storageIds) {
        PtpDevice camera = this.activity.bindingConnection.camera;
        for (Long storageId : storageIds) {
            long[] handles = camera.getObjectHandles(storageId.longValue());
            // The last handle is taken first, which the class comment counts as newest.
            for (int i = handles.length - 1; i >= 0; i--) {
                // Checked before every object, so a cancel stops the listing within one
                // getObjectInfo call.
                if (isCancelled()) {
                    return null;
                }
                // A null info (the object could not be read) is skipped, like folders are.
                ObjectInfo info = camera.getObjectInfo(handles[i]);
                if (info != null && info.format != 0x3001) {
                    publishProgress(info);
                }
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(ObjectInfo... objects) {
        // Each publishProgress call carries exactly one object, so only index 0 is read.
        this.activity.addObject(objects[0], false);
    }

    @Override
    protected void onCancelled(Void result) {
        // A cancelled load marks the task finished but does not tell the activity that the items
        // are loaded.
        this.finished = true;
    }

    @Override
    protected void onPostExecute(Void result) {
        this.finished = true;
        this.activity.onItemsLoaded();
    }
}
