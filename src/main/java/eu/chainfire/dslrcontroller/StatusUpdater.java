/*
 * Runnable that sets the owning activity's status text to the waiting message, or to the connected
 * message when built with connected true.
 */
package eu.chainfire.dslrcontroller;

class StatusUpdater implements Runnable {

	final ConnectionStatus owner;
	private final boolean connected;
	
	StatusUpdater(ConnectionStatus owner, boolean connected) {
		this.owner = owner;
		this.connected = connected;
	}
	
	@Override
	public void run() {
		if (!connected) {
			this.owner.activity.statusText.setText("等待连接 ...");
		} else { 
			this.owner.activity.statusText.setText("已连接 !");
		}
	}

}
