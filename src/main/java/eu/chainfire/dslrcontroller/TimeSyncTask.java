/*
 * Sets the camera's clock to the phone's current time off the UI thread. A progress dialog that
 * cannot be cancelled covers the work. onPreExecute shows the dialog before the background step,
 * and onPostExecute dismisses it afterwards.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.util.Date;

class TimeSyncTask extends AsyncTask<Void, Void, Void> {
    final LiveViewActivity activity;
    private ProgressDialog progressDialog;

    TimeSyncTask(LiveViewActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs on a background thread. The date is taken when this line executes, not when the
        // task is created.
        activity.bindingConnection.camera.setDateTime(new Date());
        try {
            // Keeps the dialog on screen for at least 1.5 s after setDateTime returns. Being
            // interrupted only shortens this wait.
            Thread.sleep(1500);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread. It relies on onPreExecute having created the dialog.
        progressDialog.dismiss();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = activity.createProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("同步时间");
        progressDialog.setMessage("同步到相机 ...");
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }
}
