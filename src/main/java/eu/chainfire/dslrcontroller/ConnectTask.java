package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;

import eu.chainfire.libdslr.BackgroundTask;
import eu.chainfire.libdslr.PtpConnection;

/**
 * Turns the passthrough server on in the background, on the standard PTP/IP port of the phone's
 * own WiFi address, behind a dialog that cannot be cancelled.
 */
class ConnectTask extends BackgroundTask {

	final WiFiPassthroughActivity activity;
	private ProgressDialog progress = null;
	private Context context = null;

	ConnectTask(WiFiPassthroughActivity activity) {
		super();
		this.activity = activity;
	}

	public void start(Context context) {
		this.context = context;
		this.execute((Object[]) new Integer[] { 0 });
	}

	@Override
	protected Object doInBackground(Object... params) {
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The phone's own address on the WiFi, as its DHCP gave it
		int address = wifiManager.getDhcpInfo() != null ? wifiManager.getDhcpInfo().ipAddress : 0;
		return activity.passthrough.server.setActive(true, address, PtpConnection.PORT);
	}

	@Override
	protected void onPreExecute() {
		progress = activity.createProgressDialog(context);
		progress.setTitle(WiFiPassthroughActivity.dialogTitle);
		progress.setMessage("开启 ...");
		progress.setIndeterminate(true);
		progress.setCancelable(false);
		progress.show();
		progress.setCanceledOnTouchOutside(false);
	}

	@Override
	protected void onCancelled(Object result) {
		progress.dismiss();
	}

	@Override
	protected void onPostExecute(Object result) {
		progress.dismiss();
		activity.connectTask = null;
		if (!((Boolean) result)) {
			activity.showError("无法开启WIFI直通服务 (端口 " + PtpConnection.PORT + ")");
		}
	}

}
