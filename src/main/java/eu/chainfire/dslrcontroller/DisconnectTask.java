/*
 * Shuts down WiFi passthrough off the UI thread. start stores the context and runs the task.
 * onPreExecute shows a non-cancelable progress dialog and cancels any pending connect task.
 * doInBackground turns off the activity's passthrough server and pauses. onPostExecute dismisses
 * the dialog and calls activity.onDisconnected.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;

import eu.chainfire.libdslr.BackgroundTask;
import eu.chainfire.libdslr.CameraSession;

class DisconnectTask extends BackgroundTask {

	final WiFiPassthroughActivity activity;
	private ProgressDialog progress = null;
	private Context context = null;
	private CameraSession connection = null;

	DisconnectTask(WiFiPassthroughActivity activity) {
		super();
		this.activity = activity;
	}

	protected Integer disconnect(Integer... params) {
		activity.passthrough.server.setActive(false, 0, 0);
		// The fixed two-second pause runs before onDisconnected is reached; an interrupted sleep
		// just ends it early.
		try { Thread.sleep(2000); } catch (Exception ex) { }
		return 0;
	}

	public void start(Context context, CameraSession connection) {
		this.context = context;
		this.connection = connection;
		this.execute((Object[]) new Integer[] { 0 });
	}

	protected void finish(Integer result) {
		if (progress != null) {
			progress.dismiss();
		}

		activity.onDisconnected();
	}

	@Override
	protected Object doInBackground(Object... params) {
		return disconnect((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finish((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		progress = activity.createProgressDialog(context);

		progress.setTitle(WiFiPassthroughActivity.dialogTitle);
		progress.setMessage("关闭 ...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setCanceledOnTouchOutside(false);

		// Cancelling here stops a connect still in progress from racing with this shutdown.
		if (activity.connectTask != null) {
			activity.connectTask.cancel(true);
		}
	}

}
