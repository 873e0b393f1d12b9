/*
 * Runnable that sets the WifiConnectTask's progress dialog to a waiting-for-connection message,
 * doing nothing when there is no dialog.
 */
package eu.chainfire.libdslr;

class ConnectingMessageUpdater implements Runnable {
  final WifiConnectTask task;
  ConnectingMessageUpdater(final WifiConnectTask task) {
    this.task = task;
  }

  @Override
  public void run() {
    if (task.progressDialog != null) task.progressDialog.setMessage("等待连接中 ...");
  }
}
