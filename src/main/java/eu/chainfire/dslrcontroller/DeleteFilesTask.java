/*
 * Deletes review items from the camera on a background thread while a horizontal progress dialog
 * shows the name of the file in progress. onPreExecute builds the dialog on the UI thread,
 * deleteFiles walks the items and publishes each index, and updateDeleteProgress shows the name
 * held in currentName. Deleted items are collected in deletedItems and removed from the adapter
 * only at the end, in onDeleteFinished. That method runs for both normal completion and
 * cancellation, then shows the first remaining item, or leaves the review when nothing is left and
 * nothing is loading.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Iterator;

/** Asynchronous delete files task */
class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {
    final ReviewActivity activity;
    private ProgressDialog progressDialog;
    private final ReviewItem[] items;
    /**
     * Filled on the worker thread and read only in onDeleteFinished on the UI thread, so the
     * adapter itself is changed only from the UI thread.
     */
    private ArrayList<ReviewItem> deletedItems;
    /**
     * Last path segment of the item being deleted. The worker writes it before publishProgress,
     * and updateDeleteProgress reads it.
     */
    private String currentName;

    private Void deleteFiles(Void... params) {
        int i = 0;
        for (ReviewItem item : this.items) {
            this.currentName = item.path;
            // Example: "/DCIM/100/IMG_1.JPG" becomes "IMG_1.JPG"; a path with no slash is used
            // whole.
            if (this.currentName.lastIndexOf("/") > -1) {
                this.currentName = this.currentName.substring(this.currentName.lastIndexOf("/") + 1);
            }
            // Progress is published before the delete, so while item i is in progress the bar
            // shows i, the number of items already done.
            publishProgress(i);
            this.activity.deleteFromCamera(item);
            this.deletedItems.add(item);
            i++;
            // The cancel check comes after the current item is deleted and recorded, so a cancel
            // never stops mid-item, and that item is still removed from the adapter.
            if (isCancelled()) {
                break;
            }
        }
        return null;
    }

    DeleteFilesTask(ReviewActivity reviewActivity, ReviewItem[] reviewItems) {
        this.deletedItems = new ArrayList();
        this.currentName = "";
        this.activity = reviewActivity;
        this.items = reviewItems;
    }

    /**
     * Cancelled and completed runs share the same cleanup.
     */
    protected void handleCancelled(Void result) {
        onDeleteFinished(result);
    }

    protected void updateDeleteProgress(Integer... values) {
        this.progressDialog.setMessage("删除中 ...\n\n" + this.currentName);
        this.progressDialog.setProgress(values[0].intValue());
    }

    protected void onDeleteFinished(Void result) {
        Iterator<ReviewItem> it = this.deletedItems.iterator();
        while (it.hasNext()) {
            this.activity.adapter.remove(it.next());
        }
        this.activity.deleting = false;
        this.progressDialog.dismiss();
        // If the adapter is now empty and activity.loadingCount is 0, the review is exited;
        // otherwise the first remaining item is shown.
        ReviewItem next = this.activity.adapter.getNextItem(null);
        this.activity.showItem(this.activity.adapter.getNextItem(null));
        if (next == null && this.activity.loadingCount == 0) {
            this.activity.exitReview();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return deleteFiles(params);
    }

    @Override
    protected void onCancelled(Void result) {
        handleCancelled(result);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDeleteFinished(result);
    }

    @Override
    protected void onPreExecute() {
        this.progressDialog = this.activity.createProgressDialog(this.activity);
        this.progressDialog.setMessage("删除中 ...");
        this.progressDialog.setCancelable(false);
        // setCancelable(false) and the disabled touch-outside cancel leave this button, handled by
        // DeleteCancelClickListener, as the only way to stop.
        this.progressDialog.setButton(this.activity.getString(R.string.generic_cancel), new DeleteCancelClickListener(this));
        this.progressDialog.setIndeterminate(false);
        // Max equals the item count, and the indices published by deleteFiles run from 0 to
        // length-1.
        this.progressDialog.setMax(this.items.length);
        this.progressDialog.setProgress(0);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.show();
        this.progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateDeleteProgress(values);
    }
}
