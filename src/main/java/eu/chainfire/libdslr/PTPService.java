/*
 * Runs the library's PTP work as an Android foreground service. onCreate posts the notification,
 * creates the camera finder, the thread list and the CameraSession binder, then hands the rest of
 * startup to a ServiceStarter thread. Static helpers target the service by explicit component so
 * they can start, bind, stop or notify it from any Context of the host app. Each connection gets
 * its own PTPServiceThread: getMainThread makes the one for id 0, and createMissingThreads makes
 * the others from the finder's connection list and tells the binder. onDestroy stops every thread,
 * closes open connections, releases the finder and ends the process.
 */
package eu.chainfire.libdslr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * Foreground service that owns one PTPServiceThread per connection. The threads list is guarded by
 * lock, and createThread and createMissingThreads also hold the service's own monitor.
 */
public class PTPService extends Service {
  /**
   * Stays null until onCreate assigns it, so the thread methods below rely on onCreate having run.
   */
  private ArrayList<PTPServiceThread> threads = null;
  /**
   * Monitor object for the threads list; getLock hands out this same object so other code can
   * synchronize with the service while walking getThreads.
   */
  private Integer lock = 0;
  private NotificationManager notificationManager;
  private Notification notification;
  /**
   * Returned from onBind, and told about each thread created for a non-zero connection id.
   */
  private CameraSession binder = null;
  /**
   * True from onBind until onUnbind.
   */
  private boolean bound = false;
  /**
   * Start id of the latest start command that was not a redelivery.
   */
  private int startId = -1;
  private CameraFinder finder = null;

  /**
   * Flags 0 leaves out BIND_AUTO_CREATE, so binding does not itself create the service;
   * startAndBind starts it first. Returns null when the system refuses the bind.
   */
  public static BindingConnection bindService(Context context, Handler handler, Runnable onBound, Runnable onUnbound) {
    BindingConnection connection = new BindingConnection(handler, onBound, onUnbound);
    Intent serviceIntent = new Intent("eu.chainfire.libdslr.PTPService");
    // The component is built from the host app's package name, so the intent resolves to the copy
    // of this service inside the app that embeds the library.
    serviceIntent.setComponent(new ComponentName(context.getPackageName(), "eu.chainfire.libdslr.PTPService"));
    if (! context.bindService(serviceIntent, connection, 0)) {
      return null;
    }
    return connection;
  }

  public static void unbindService(Context context, BindingConnection connection) {
    // A null connection, as returned by a refused bind, is ignored.
    if (connection != null) {
        context.unbindService(connection);
    }
  }

  public static boolean startService(Context context) {
    if (CameraUtils.debug)CameraUtils.log("Starting service");
    Intent serviceIntent = new Intent("eu.chainfire.libdslr.PTPService");
    serviceIntent.setComponent(new ComponentName(context.getPackageName(), "eu.chainfire.libdslr.PTPService"));
    // startService yields null when no matching service is found, which gives false here.
    return context.startService(serviceIntent) != null;
  }

  public static BindingConnection startAndBind(Context context, Handler handler, Runnable onBound, Runnable onUnbound) {
    // The bind is tried only after a successful start; either failure gives null.
    return (startService(context) ? bindService(context, handler, onBound, onUnbound) : null);
  }
  
  /*-------------------------------------------------------------------------------------------
   * THREADS
   *-------------------------------------------------------------------------------------------*/
  private synchronized PTPServiceThread createThread(int connectionId) {
    // Makes, initialises and starts a thread for connectionId and adds it to threads. Id 0 comes
    // from getMainThread and takes the lock here; every other id comes from createMissingThreads,
    // which already holds the lock, so that branch adds without taking it again.
    if (CameraUtils.debug) {
      CameraUtils.log("[THREAD] NEW: " + String.valueOf(connectionId));
    }
    
    PTPServiceThread thread = new PTPServiceThread();
    // init runs before start, so the thread has its service, id and finder when it begins.
    thread.init(this, connectionId, finder);
    
    if (connectionId == 0) {
      synchronized (lock) {
        threads.add(thread);
      }
    } else {
      threads.add(thread);  
      // The binder is told about new threads for non-zero ids, not about the id-0 thread.
      binder.onThreadCreated(connectionId);
    }
    
    // Started after being added, so the thread is already in threads when it begins running.
    thread.start();
    
    if (CameraUtils.debug) {
      CameraUtils.log("[THREAD] /NEW");
    }
    
    return thread;
  }
  
  /**
   * Each call goes to createThread(0), which builds and starts a new id-0 thread.
   */
  final synchronized PTPServiceThread getMainThread() {
    return createThread(0);
  }
  
  public int getThreadCount() {
    synchronized (lock) {
      return threads.size();
    }
  } 
  
  public PTPServiceThread getThread(int index) {
    // Gives null when index is not below the thread count.
    if ((index < getThreadCount())) {
      synchronized (lock) {
        return threads.get(index);
      }
    }
    return null;
  }
  
  public ArrayList<PTPServiceThread> getThreads() {
    // Hands back the list itself; a caller that iterates it should hold getLock to keep out
    // concurrent adds.
    return threads;
  }

  public Object getLock() {
    return lock;
  }
  
  /**
   * Creates and starts a thread for each finder connection whose id has no thread yet.
   * Existing threads are not stopped or removed here.
   */
  public synchronized void createMissingThreads() {
    // creates a thread for every connection that does not have one yet
    synchronized (lock) {
      // Connection ids come from the global finder, not the finder field.
      ArrayList<PtpConnection> ptpConnections = CameraUtils.getCameraFinder().getConnections();
      for (PtpConnection ptpConnection : ptpConnections) {
        boolean found = false;
        // Linear search of existing threads by connection id, so the cost grows with connections
        // times threads.
        for (PTPServiceThread thread : threads) {
          if (thread.getConnectionId() == ptpConnection.getId()) {
            found = true;
            break;
          }
        }
        if (!found) {
          createThread(ptpConnection.getId());
        }
      }
    }
  }
  
  /*-------------------------------------------------------------------------------------------
   * SERVICE
   *-------------------------------------------------------------------------------------------*/
  @Override
  public IBinder onBind(Intent intent) {
    bound = true;
    // The same CameraSession object from onCreate is returned for every bind.
    return binder;
  }
  
  @Override
  public void onCreate() {
    if (CameraUtils.debug)CameraUtils.log("创建服务器");
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    
    // set notification
    Intent notificationIntent = new Intent();
    // The activity started from the notification must handle the action "<host
    // package>.LaunchFromTaskbar".
    notificationIntent.setAction(getPackageName() + ".LaunchFromTaskbar");
    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
    notificationIntent.putExtra("showcopyright", true);
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    // The icon and strings are looked up by name in the host package at runtime. The host app must
    // ship drawable icon_service and strings taskbar_flash, taskbar_title and taskbar_description,
    // or getString fails on the zero identifier.
    // From Android 8 a notification needs a channel, or startForeground fails.
    Notification.Builder builder = new Notification.Builder(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channel "ptpservice" at low importance, named with the host's taskbar_title string.
      notificationManager.createNotificationChannel(new NotificationChannel("ptpservice", getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_title", null, null)), NotificationManager.IMPORTANCE_LOW));
      builder = new Notification.Builder(this, "ptpservice");
    }
    notification = builder.setSmallIcon(getResources().getIdentifier(getPackageName() + ":drawable/icon_service", null, null)).setTicker(getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_flash", null, null))).setWhen(System.currentTimeMillis())
            .setContentTitle(getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_title", null, null)))
            .setContentText(getResources().getString(getResources().getIdentifier(getPackageName() + ":string/taskbar_description", null, null))).setContentIntent(contentIntent).build();
    // Ongoing and no-clear, so the user cannot swipe the notification away while the service runs.
    notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
    // Notification id 1 is the one removed by stopForeground in onDestroy.
    startForeground(1, notification);

    // Create service
    finder = CameraFinder.create(this);
    threads = new ArrayList<PTPServiceThread>();
    binder = new CameraSession(this, finder);

    // continue startup in a background thread
    Thread connectThread = new Thread(new ServiceStarter(this));
    connectThread.start();
  }

  @Override
  public void onDestroy() {
    // Threads are stopped first, under the lock, before their connections are closed below.
    synchronized (lock) {
      for (PTPServiceThread thread : threads) {
        thread.stop(true);
      }
    }
    // close every connection that is still open
    ArrayList<PtpConnection> ptpConnections = CameraUtils.getCameraFinder().getConnections();
    for (PtpConnection ptpConnection : ptpConnections) {
      if (ptpConnection.isOpen()) {
        ptpConnection.close();
      }
    }
    // The global finder's state is set to 0 before it is released.
    CameraUtils.getCameraFinder().setState(0);
    CameraUtils.getCameraFinder().release();
    stopForeground(true);
    notificationManager.cancelAll();
    // The finder field is shut down after the global finder has been released.
    finder.shutdown();

    if (CameraUtils.debug)CameraUtils.log("Service destroyed");
    // Ends the whole process, so static state in the library is discarded along with the service.
    System.exit(0);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A redelivered start means the system restarted the service after its process died; the
    // service then stops itself instead of resuming, and asks not to be restarted again.
    if ((flags & START_FLAG_REDELIVERY) != 0) {
      CameraUtils.log("重新发送");
      stopSelf(startId);
      // Calls the static stopService with this service as the Context, stopping it by explicit
      // component.
      stopService(this);
      return START_NOT_STICKY;
    }
    if (CameraUtils.debug)CameraUtils.log("开始服务器");
    this.startId = startId;
    // If the process is killed, the system restarts the service with this intent and the
    // redelivery flag, which takes the branch above and stops it.
    return START_REDELIVER_INTENT;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    bound = false;
    super.onUnbind(intent);
    // Every thread is stamped with the unbind time from uptimeMillis, a clock that does not run
    // during deep sleep.
    synchronized (lock) {
      for (PTPServiceThread thread: threads) {
        thread.unbindTime = SystemClock.uptimeMillis();
      }
    }
    // Returning false means onRebind is not called for later binds.
    return false;
  }

  public static void stopService(Context context) {
    if (CameraUtils.debug)CameraUtils.log("停止服务器");
    Intent serviceIntent = new Intent("eu.chainfire.libdslr.PTPService");
    serviceIntent.setComponent(new ComponentName(context.getPackageName(), "eu.chainfire.libdslr.PTPService"));
    // Stopping by explicit component, like the start and bind helpers.
    context.stopService(serviceIntent);
  }

  public static void broadcastConnected(Context context) {
    Intent intent = new Intent("eu.chainfire.libdslr.PTPServiceThread.Connected");
    // The explicit component makes this broadcast go to the host app's PTPServiceThread receiver.
    intent.setComponent(new ComponentName(context.getPackageName(), "eu.chainfire.libdslr.PTPServiceThread"));
    context.sendBroadcast(intent);
  }
}
