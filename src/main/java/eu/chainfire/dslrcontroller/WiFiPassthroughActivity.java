package eu.chainfire.dslrcontroller;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import eu.chainfire.libdslr.PTPActivity;

/**
 * WiFi passthrough: while this screen is open, a PTP/IP client on the WiFi reaches the camera
 * through the phone (port 15740 of the phone's WiFi address). Back turns the server off and
 * returns through the restore intent, or to the start screen.
 */
public class WiFiPassthroughActivity extends PTPActivity {
	static final String dialogTitle = "WIFI直通";

	Handler handler = new Handler();
	ConnectionStatus passthrough = null;
	ConnectTask connectTask = null;
	TextView statusText = null;
	private Intent restoreIntent = null;
	private boolean leaving = false;

	public static Intent createIntent(Intent restore) {
		Intent launch = new Intent();
		launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		launch.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.WiFiPassthroughActivity"));
		launch.putExtra("restoreactivity", restore);
		return launch;
	}

	/** After DisconnectTask: leaves the screen. */
	final void onDisconnected() {
		passthrough = null;
		Intent launch = restoreIntent;
		if (launch == null) {
			launch = new Intent();
			launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			launch.setComponent(new ComponentName("eu.chainfire.dslrcontroller", "eu.chainfire.dslrcontroller.LiveViewActivity"));
		}
		startActivity(launch);
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCameraReady(int connectionId) {
		boolean ready = super.onCameraReady(connectionId);
		if (ready && passthrough == null && !leaving) {
			passthrough = new ConnectionStatus(this, bindingConnection.camera);
			connectTask = new ConnectTask(this);
			connectTask.start(this);
		}
		return ready;
	}

	@Override
	public void onBackPressed() {
		if (leaving) {
			return;
		}
		leaving = true;
		if (passthrough == null) {
			onDisconnected();
		} else {
			new DisconnectTask(this).start(this, session);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.overridePendingTransition(0, 0);
		super.onCreate(savedInstanceState);
		if (getIntent() != null && getIntent().getExtras() != null) {
			restoreIntent = (Intent) getIntent().getExtras().getParcelable("restoreactivity");
		}
		this.setContentView(R.layout.activity_wifi_passthrough);
		statusText = (TextView) findViewById(R.id.text_status);
	}

	@Override
	public void onDestroy() {
		// Leaving other than by back (the system ends the screen) also frees the port.
		if (passthrough != null) {
			passthrough.server.setActive(false, 0, 0);
		}
		super.onDestroy();
	}
}
