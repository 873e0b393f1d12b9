package eu.chainfire.dslrcontroller;

import eu.chainfire.libdslr.PassthroughServer;
import eu.chainfire.libdslr.PtpDevice;

/**
 * The passthrough of WiFiPassthroughActivity: its server, whose client state it shows in the
 * status text (waiting or connected) by posting a StatusUpdater to the UI thread.
 */
class ConnectionStatus implements PassthroughServer.StatusListener {

	final WiFiPassthroughActivity activity;
	final PassthroughServer server;

	ConnectionStatus(WiFiPassthroughActivity activity, PtpDevice camera) {
		this.activity = activity;
		this.server = new PassthroughServer(camera, this);
	}

	@Override
	public void onConnectionChanged(boolean connected) {
		activity.handler.post(new StatusUpdater(this, connected));
	}

}
