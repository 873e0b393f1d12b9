/*
 * Transfers the selected camera objects of each review item on a background thread and shows
 * progress in bytes, with elapsed, remaining and total time. startMove stores the type mask and
 * executes. moveFiles first sums the sizes of all selected objects, then transfers them one at a
 * time, while setCurrentBytes records the bytes done for the file in progress. Progress is
 * published without values: updateMoveProgress reads the volatile counters directly. Completion
 * and cancellation both go through onMoveFinished, which dismisses whatever dialog the field holds
 * and clears the activity's moveTask.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/** Asynchronous move files task */
class MoveFilesTask extends AsyncTask<ReviewItem, Integer, Void> {
    final ReviewActivity activity;
    ProgressDialog progressDialog;
    // Bit mask of the objects to move: 1, 2 and 4
    private int fileMask = 7;
    /**
     * Throttles setCurrentBytes: it publishes only when more than 64 ms have passed since the
     * dialog was last updated.
     */
    private long lastProgressUpdate = 0;
    /**
     * The time estimate is recomputed at most once every 5000 ms.
     */
    private long lastEstimateUpdate = 0;
    private long startTime = 0;
    private long estimatedTotal = 0;
    /**
     * These counters are written on the worker thread and read on the UI thread, hence volatile.
     */
    private volatile long currentFileBytes = 0;
    private volatile long completedBytes = 0;
    private volatile long totalBytes = 0;
    private volatile String currentFileName = "";

    private String formatDuration(long millis) {
        // Durations above 1,000,000,000 ms print as zeros. This includes an estimate made before
        // any progress, where elapsed/0 becomes infinity and the cast gives Long.MAX_VALUE.
        if (millis > 1000000000) {
            return "00:00:00";
        }
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        // Example: 3,725,000 ms is 3725 s and 62 min, which prints as 01:02:05.
        return String.format("%02d:%02d:%02d", minutes / 60, minutes % 60, seconds % 60);
    }

    private boolean isTypeSelected(int type) {
        // True only when every bit of type is set in the mask. With the default 7, all three
        // objects are selected; with 5, the secondary object (bit 2) is skipped.
        return (type & this.fileMask) == type;
    }

    protected Void moveFiles(ReviewItem... items) {
        // The first pass sums only present, selected objects, so the progress max covers exactly
        // what the second pass sends.
        this.totalBytes = 0;
        for (ReviewItem item : items) {
            if (!(item.primaryObject == null || !isTypeSelected(1))) {
                this.totalBytes += item.primaryObject.size;
            }
            if (!(item.secondaryObject == null || !isTypeSelected(2))) {
                this.totalBytes += item.secondaryObject.size;
            }
            if (!(item.tertiaryObject == null || !isTypeSelected(4))) {
                this.totalBytes += item.tertiaryObject.size;
            }
        }
        for (ReviewItem item : items) {
            if (!(item.primaryObject == null || !isTypeSelected(1))) {
                this.currentFileName = item.primaryObject.filename;
                publishProgress();
                // The partial count is reset, and the full size credited, only after
                // transferObject returns, so completed plus current never counts a file twice.
                this.activity.bindingConnection.camera.transferObject(item.primaryObject);
                this.currentFileBytes = 0;
                this.completedBytes += item.primaryObject.size;
            }
            if (!(item.secondaryObject == null || !isTypeSelected(2))) {
                this.currentFileName = item.secondaryObject.filename;
                publishProgress();
                this.activity.bindingConnection.camera.transferObject(item.secondaryObject);
                this.currentFileBytes = 0;
                this.completedBytes += item.secondaryObject.size;
            }
            if (!(item.tertiaryObject == null || !isTypeSelected(4))) {
                this.currentFileName = item.tertiaryObject.filename;
                publishProgress();
                this.activity.bindingConnection.camera.transferObject(item.tertiaryObject);
                this.currentFileBytes = 0;
                this.completedBytes += item.tertiaryObject.size;
            }
            // Cancellation is checked only after all selected objects of an item are moved, so an
            // item's objects are never split by a cancel.
            if (isCancelled()) {
                break;
            }
        }
        return null;
    }

    protected void handleCancelled(Void result) {
        onMoveFinished(result);
    }

    MoveFilesTask(ReviewActivity reviewActivity) {
        this.activity = reviewActivity;
    }

    /**
     * The mask must be set before execute, because moveFiles reads it on the worker thread.
     */
    public void startMove(ReviewItem[] items, int mask) {
        this.fileMask = mask;
        execute(items);
    }

    public void setCurrentBytes(int bytes) {
        this.currentFileBytes = bytes;
        // lastProgressUpdate is stamped on the UI thread in updateMoveProgress, so partial updates
        // are posted at most about once per 64 ms.
        if (System.currentTimeMillis() > this.lastProgressUpdate + 64) {
            publishProgress();
        }
    }

    protected void updateMoveProgress(Integer... values) {
        // Progress is counted in units of 16384 bytes so the int max stays in range. For example,
        // 50 MB in total gives a max of 3200.
        int done = (int) ((this.completedBytes + this.currentFileBytes) / 16384);
        int max = (int) (this.totalBytes / 16384);
        String timeLine = "";
        long currentTimeMillis = System.currentTimeMillis();
        long elapsed = currentTimeMillis - this.startTime;
        if (currentTimeMillis > this.lastEstimateUpdate + 5000) {
            // The estimate scales elapsed time by max over done: 20 s for 400 of 1600 units gives
            // 80 s in total.
            this.estimatedTotal = (long) ((((float) elapsed) / ((float) done)) * ((float) max));
            this.lastEstimateUpdate = currentTimeMillis;
        }
        long total = this.estimatedTotal;
        // Times appear only after more than 5000 ms have elapsed. They are shown as elapsed, then
        // the estimate minus elapsed, then the estimate.
        if (elapsed > 5000) {
            timeLine = "\n\n" + formatDuration(elapsed) + " / " + formatDuration(total - elapsed) + " / " + formatDuration(total);
        }
        this.progressDialog.setMessage("移动中 ...\n\n" + this.currentFileName + timeLine);
        this.progressDialog.setMax(max);
        this.progressDialog.setProgress(done);
        // Stamped after the dialog is updated, for the 64 ms throttle in setCurrentBytes.
        this.lastProgressUpdate = System.currentTimeMillis();
    }

    protected void onMoveFinished(Void result) {
        this.progressDialog.dismiss();
        // Runs for both completion and cancellation, so the activity's moveTask is cleared either
        // way.
        this.activity.moveTask = null;
    }

    @Override
    protected Void doInBackground(ReviewItem... items) {
        return moveFiles(items);
    }

    @Override
    protected void onCancelled(Void result) {
        handleCancelled(result);
    }

    @Override
    protected void onPostExecute(Void result) {
        onMoveFinished(result);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = this.activity.createProgressDialog(this.activity);
        this.progressDialog.setMessage("移动中 ...");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(false);
        // The cancel button goes to CancelCurrentFileClickListener, which replaces this dialog and
        // cancels without interrupting.
        this.progressDialog.setButton(this.activity.getString(R.string.generic_cancel), new CancelCurrentFileClickListener(this));
        // The first updateMoveProgress replaces this max with the total in 16384-byte units.
        this.progressDialog.setMax(1);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.show();
        this.progressDialog.setCanceledOnTouchOutside(false);
        // startTime is set before doInBackground runs, so elapsed time covers the whole transfer.
        this.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateMoveProgress(values);
    }
}
