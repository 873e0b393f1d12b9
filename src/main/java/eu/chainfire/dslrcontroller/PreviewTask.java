/*
 * Runs a depth-of-field preview as a background task behind a progress dialog. start stores the
 * handler and context and must be called first, because onPreExecute builds the dialog from that
 * context and postMessage posts through that handler. The worker thread switches the camera into
 * the preview state, polls the cancelled flag, then switches the camera back. The UI-thread hooks
 * before and after the work pause and then resume camera updates when silent shooting is on.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

class PreviewTask extends eu.chainfire.libdslr.BackgroundTask {

    final TimeLapseActivity activity;

    /**
     * The worker reads this under a lock on context, and the loop in runPreview ends only once it
     * becomes true.
     */
    boolean cancelled;
    private Handler handler;
    Context context;
    ProgressDialog progressDialog;

    PreviewTask(TimeLapseActivity act) {
        super();
        activity = act;
        cancelled = false;
        handler = null;
        context = null;
        progressDialog = null;
    }

    protected Integer runPreview(Integer... o) {
        // Each camera change is bracketed by one-second pauses. An interrupted sleep is ignored
        // and the sequence carries on.
        try { Thread.sleep(1000); } catch (Exception e) { }
        activity.session.camera.setBulbMode(eu.chainfire.libdslr.BulbMode.LCD_ON);
        try { Thread.sleep(1000); } catch (Exception e) { }
        activity.session.camera.setProperty(53682L, 1L);
        postMessage("已开启!\n\n转动镜头后，按OK继续  ...");
        // Polls every 32 ms. Nothing in this class sets cancelled after start, so the exit depends
        // on the dialog's listeners, which are given this task.
        while (true) {
            synchronized (context) {
                if (cancelled) {
                    break;
                }
            }
            try { Thread.sleep(32); } catch (Exception e) { }
        }
        // Undoes the setup in reverse order: property 53682 goes back to 0, then the bulb mode is
        // set to 关.
        postMessage("关闭中 ...");
        activity.session.camera.setProperty(53682L, 0L);
        try { Thread.sleep(1000); } catch (Exception e) { }
        activity.session.camera.setBulbMode(eu.chainfire.libdslr.BulbMode.关);
        try { Thread.sleep(1000); } catch (Exception e) { }
        return 0;
    }

    protected void finishPreview(Integer o) {
        progressDialog.dismiss();
        if (activity.silentShooting) {
            // context is cast to TimeLapseActivity here, so start must be given the activity
            // itself.
            activity.session.camera.resumeUpdates(activity.handler, (TimeLapseActivity)context);
        }
    }

    protected void postMessage(String message) {
        // Runs on the worker thread, so the text is wrapped in a PreviewMessageRunnable and posted
        // to the handler given to start.
        PreviewMessageRunnable msg = new PreviewMessageRunnable(this);
        msg.message = message;
        handler.post(msg);
    }

    public boolean start(Handler h, Context c) {
        handler = h;
        context = c;
        cancelled = false;
        execute((Object[]) new Integer[0]);
        return true;
    }

    @Override
    protected Object doInBackground(Object... o) {
        return runPreview((Integer[])o);
    }

    @Override 
    protected void onPostExecute(Object o) {
        finishPreview((Integer)o);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = activity.createProgressDialog(context);
        progressDialog.setTitle("景深预览");
        progressDialog.setMessage("开启中 ...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new PreviewCancelListener(this));
        progressDialog.setButton("OK", new PreviewOkListener(this));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        if (activity.silentShooting) {
            activity.session.camera.pauseUpdates();
        }
    }
}
