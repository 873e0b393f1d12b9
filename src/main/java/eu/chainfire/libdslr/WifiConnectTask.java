/*
 * Runs one camera connection attempt on a worker thread and reports the outcome on the UI thread.
 * onPreExecute clears the activity's error flags and any open alert, then shows a cancellable
 * progress dialog. doInBackground calls connect, which for NFC first joins the supplied Wi-Fi
 * network and waits for an IP address, then may initialise the camera session and wait for the
 * camera. onPostExecute passes the 0/1 result to handleResult, which retries, shows an error, or
 * proceeds. The worker changes dialog text only through small Runnables posted to handler, and its
 * wait loops poll the volatile flags the dialog listeners share with it.
 */
package eu.chainfire.libdslr;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.util.List;

@SuppressWarnings({ "ucd", "deprecation" })
class WifiConnectTask extends BackgroundTask {
    final PTPActivity activity;
	// Built by showProgressDialog and cleared by handleResult; stays null when the activity is
	// inactive, which is why the posted Runnables check it.
	ProgressDialog progressDialog = null;
	private Context context = null;
	CameraSession session = null;
	private Handler handler = null;
	private CameraCallback callback = null;
	// Polled by each wait loop in connect: a true value makes the loop return 0 or stop waiting.
	volatile boolean cancelled = false; 
	// Read by handleResult after a failure to start a fresh task instead of showing an error.
	volatile boolean retry = false;
	private volatile boolean nfc = false;
	// Marks a task that awaits an NFC tap: its dialog offers retry, and a failed connect keeps the
	// worker idle until cancelled.
	volatile boolean waitingForNfc = false; 
    // Set only by startWithConfig; it changes the arguments passed to session.init.
    private volatile boolean configProvided = false;
    // Network to join in NFC mode; handleResult uses null to tell a plain search from an NFC
    // retry.
    volatile WifiConfiguration wifiConfig = null;
    
	WifiConnectTask(PTPActivity activity) {
	    super();
	    this.activity = activity;
	}
	
    // Called from onPreExecute; any previous dialog is dismissed first so only one is shown.
    void showProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		progressDialog = activity.createProgressDialog(context);
		progressDialog.setTitle(PTPActivity.progressTitle);
		// With nfc set the text reads connecting; with only waitingForNfc it asks for a tap;
		// otherwise it reads loading.
		progressDialog.setMessage(nfc ? "连接中 ..." : (waitingForNfc ? "等待NFC触碰 ..." : "载入中 ..."));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new CancelClickListener(this));
		// The NFC button is offered only on GINGERBREAD_MR1 or later, and only when no NFC attempt is
		// running or awaited. While waiting for a tap, the button offers a retry instead.
		if (!waitingForNfc && !nfc && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "使用NFC连接", new NfcClickListener(this));
		} else if (waitingForNfc) {
		    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "刷新重试", new RetryClickListener(this));
		}         
		progressDialog.setOnCancelListener(new CancelListener(this));
		progressDialog.show();
		// Outside touches do not cancel, but setCancelable(true) still lets the back key reach the
		// CancelListener.
		progressDialog.setCanceledOnTouchOutside(false);
    }
    
    // Returns 1 only when session init succeeds or is skipped; an exception, timeout, cancel or
    // failed network step yields 0.
    protected Integer connect(Integer... params) {
        // return: 0 = failure, 1 = success
        try {
            if (session != null) { session.attach(activity); }
    
    		if (nfc) {
    		    // Cleared so a name left by an earlier attempt cannot trigger the saved-network
    		    // error; it is set again only when add/update fails.
    		    activity.failedNfcSsid = null;
    				
    			WifiManager wm = ((WifiManager)activity.getSystemService(Context.WIFI_SERVICE));
    				
    			// wait for wifi state
    			if (wm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
    			    handler.post(new WifiEnableRunnable(this));
    			    // Re-requests Wi-Fi every 64 ms until it reports enabled; more than 10000 ms
    			    // elapsed or a cancel gives 0.
    			    long now = SystemClock.elapsedRealtime();
    			    do {
    			        if (wm.getWifiState() ==  WifiManager.WIFI_STATE_ENABLED) {
    			            break;
    			        }
    			        wm.setWifiEnabled(true);
    			        try {
    			            Thread.sleep(64);
    			        } catch (Exception e) {}
    			        if (SystemClock.elapsedRealtime() - 10000 > now) { return 0; }
    			        if (cancelled) { return 0; }
    			    } while (true);
    			}
    				
    			handler.post(new ConfigWifiMessageUpdater(this));                                        
    		    // A saved network is matched by its exact SSID string.
    		    List<WifiConfiguration> configs = wm.getConfiguredNetworks();
    		    int existingNetworkId = -1;
    		    if (configs != null) {
    		        for (WifiConfiguration config : configs) {
    		            if (config.SSID.equals(wifiConfig.SSID)) {
    		                existingNetworkId = config.networkId;
    		                break;
    		            }
    		        }
    		    }
    		    int networkId = -1;
    		    // Reusing a saved entry's networkId and updating it keeps one entry per SSID;
    		    // addNetwork and updateNetwork both return -1 on failure.
    		    if (existingNetworkId == -1) {
    		        networkId = wm.addNetwork(wifiConfig);
    		    } else {
    		        wifiConfig.networkId = existingNetworkId;
    		        networkId = wm.updateNetwork(wifiConfig);
    		    }
    
    		    if (networkId == -1) {
    		        CameraUtils.log("[NFC] WifiManager::add/updateNetwork failed");
    		        // A non-null failedNfcSsid makes handleResult show the
    		        // delete-the-saved-network error.
    		        activity.failedNfcSsid = activity.displaySsid(wifiConfig.SSID);
    		        return 0;
    		    }
    		        
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                // For a display name X the key is PTP_NFC_SSID_X, set to true once the network is
                // saved.
                String prefKey = String.format("PTP_NFC_SSID_%s", activity.displaySsid(wifiConfig.SSID));
                settings.edit().putBoolean(prefKey, true).commit();
    
                try {
                    Thread.sleep(512);
                } catch (Exception e) {}
                    
                handler.post(new ConnectWifiMessageUpdater(this));
                        
                // enableNetwork with true disables the other saved networks so the device joins
                // this one; reconnect then starts association.
                wm.disconnect();
                if (!wm.enableNetwork(networkId, true)) {
		            CameraUtils.log("[NFC] WifiManager::启用网络失败");
		            return 0;
    		    }
    		        
                wm.reconnect();

    		    try {
                    Thread.sleep(512);
                } catch (Exception e) {}

                long now = SystemClock.elapsedRealtime();
    		    String lastMessage = "";
    		    // Polls every 64 ms for up to 60000 ms until the current SSID matches and the
    		    // supplicant reports COMPLETED; while on another network it rescans and re-enables
    		    // the target.
    		    do {
    		        WifiInfo wi = wm.getConnectionInfo();
    		            
    		        String msg = "[NFC] Current net: " + wi.getSSID() + " / " + wifiConfig.SSID + " / " + wi.getSupplicantState().toString();
    		        // Logs only when the status line changes, not on every 64 ms poll.
    		        if (!msg.equals(lastMessage)) {
    		            CameraUtils.log(msg);
    		            lastMessage = msg;
    		        }
    		            
    		        if (wi.getSSID().equals(wifiConfig.SSID)) {
    		            if (wi.getSupplicantState() == SupplicantState.COMPLETED) {
    		                break;
    		            }
    		        } else {
    		            wm.startScan();
    		            wm.enableNetwork(networkId, true);
    		        }

    		        try {
                        Thread.sleep(64);
                    } catch (Exception e) {}
    		        if (SystemClock.elapsedRealtime() - 60000 > now) { return 0; }
                    if (cancelled) { return 0; }
    		    } while (true);
    		        
                handler.post(new WifiIpRunnable(this));

                now = SystemClock.elapsedRealtime();
    		    do {
                    String ip = WifiUtils.getIpAddress(wm);
                    CameraUtils.log("[NFC] Current IP address: " + ip);
                        
                    if (ip != null && !ip.equals("0.0.0.0")) {
                        break;
    		        }
    		            
    		        try {
                        Thread.sleep(64);
                    } catch (Exception e) {}
    		        if (SystemClock.elapsedRealtime() - 60000 > now) { return 0; }
                    if (cancelled) { return 0; }
    		    } while (true);
    		}
    
    		// Stays true when init is skipped, so such attempts count as successes.
    		boolean initializationResult = true;
    		if (session != null && activity.isSessionActive() && activity.shouldInitSession()) {
    		    handler.post(new ConnectingMessageUpdater(this));
    			// Arguments by mode: NFC passes true and 8, config without NFC passes true and 3,
    			// a plain search passes false and 15.
    			initializationResult = session.init(
    					handler,
    					callback,
    					nfc || configProvided,
    					nfc ? 8 : (configProvided ? 3 : 15),
    					nfc
    			);
    		}
    		
    		// The waits below have no time limit and end when the camera is delivered or the
    		// finder is ready, or on cancel, polling every 100 ms.
    		if (initializationResult && activity.waitForCameraBoot()) {
    		    handler.post(new CameraWaitRunnable(this));
    			
    			if (session != null) {
        			while (!session.isCameraDelivered() && !cancelled) {
        				try {
        					Thread.sleep(100);
        				} catch (Exception e) {}
        			}
    			} else {
    				// no session yet: wait until the camera finder is ready
    				CameraFinder cf = CameraFinder.getInstance(context);
        			while (!cf.isReady() && !cancelled) {
        				try {
        					Thread.sleep(100);
        				} catch (Exception e) {}
        			}
    			}
    		}
			
			// Depends only on init, so 1 is returned even if the camera wait above ended by
			// cancellation.
			if (initializationResult) {
			    return 1;
			}
    	} catch(Exception e) {
    	    e.printStackTrace();
    	}
    	
		// While awaiting a tap, a failed attempt keeps the worker, and so the dialog, alive until
		// cancelled.
		if (waitingForNfc) {
		    while (!cancelled) {
    		    try {
                    Thread.sleep(128);
                } catch (Exception e) {}
		    }
		}
    	return 0;
    }

    // Plain search without a network config; execute's argument 0 is not read by connect.
    public void start(Context context, CameraSession session, Handler handler, CameraCallback callback) {
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.callback = callback;
		// The restart task stored on the activity holds the same collaborators this attempt uses.
		activity.restartTask = new WifiTaskPlain(this,context,session,handler,callback);
        execute((Object[]) new Integer[] { Integer.valueOf(0) });
    }
    
    // NFC attempt that joins wifiConfig before initialising the session.
    public void startNfc(Context context, CameraSession session, Handler handler, CameraCallback callback, WifiConfiguration wifiConfig) {
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.callback = callback;
        nfc = true;
        this.wifiConfig = wifiConfig;
		activity.restartTask = new WifiTaskWithConfig(this,context,session,handler,callback);
        execute((Object[]) new Integer[] { Integer.valueOf(0) });
    }
    
    // Marks the config as supplied; the caller decides whether the NFC join steps run.
    public void startWithConfig(Context context, CameraSession session, Handler handler, CameraCallback callback, boolean nfc, WifiConfiguration wifiConfig) {
        this.context = context;
        this.session = session;
        this.handler = handler;
        this.callback = callback;
        this.nfc = nfc;
        configProvided = true;
        this.wifiConfig = wifiConfig;
		activity.restartTask = new WifiTaskNfcFlag(this,context,session,handler,callback,nfc);
        execute((Object[]) new Integer[] { Integer.valueOf(0) });
    }

    // Checks run in order: retry, NFC save failure, the camera-found flags, then the generic
    // errors, so the first match decides the message.
    protected void handleResult(Integer result) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		activity.cancelHandler = null;

        if (result == 0) {
			// A retry before any tag starts another waiting search; with a config it repeats the
			// NFC join.
			if (retry && (wifiConfig == null)) {
                // 刷新重试 before any tag: a new task searches again and keeps waiting for the tag.
                WifiConnectTask task = new WifiConnectTask(activity);
                task.waitingForNfc = true;
                task.start(context, session, handler, callback);
			} else if (retry) {
                new WifiConnectTask(activity).startNfc(context, session, handler, callback, wifiConfig);						
			} else if (activity.failedNfcSsid != null) {
                activity.showError("已启动 NFC 连接,但已连接到 Wi-Fi 网络["+activity.failedNfcSsid+"] 无法建立。尝试进入 Android 的 Wi-Fi 设置并手动删除保存的网络.", true);
            } else if (activity.cameraFoundNoConnection) {
                activity.showError("已搜索到相机，但无法建立连接，请尝试重启相机再试一遍.\n\n如果连接通过NFC，请尝试刷新重试连接 \n\n如果通过 Wi-Fi 连接，在相机上尝试进入 Wi-Fi 配置并清除/复位/删除它 \n\n 如果通过 USB 连接，请尝试断开并重新连接所有电缆", true);
            } else if (activity.cameraPairedElsewhere) {
                activity.showError("Wi-Fi 摄像头被发现，但它已和其他设备或APP配对。 在相机上，请尝试转至 Wi-Fi 配置和选择一个未配置的设置或清除/复位/删除当前的一个。.", true);
            } else {
			    // When connect errors are not shown, failure proceeds the same way as success.
			    if (activity.showConnectErrors()) {
			        if (!cancelled) {
			            // The message depends on whether USB host support or only USB hardware is
			            // reported.
			            if (CameraUtils.hasUsbHost(context)) {
    			            activity.showError("在 Wi-Fi 或 USB 上找不到兼容的相机。如果连接了兼容的相机,请确保它处于打开状态。如果已打开,请尝试按快门按钮或将其关闭并重新打开。请确保相机中还有存储卡!", true);
			            } else if (CameraUtils.hasUsbHardware()) {
    			            activity.showError("未找到Wi-Fi设备且您的Android设备与Android的USB主机API不兼容。\n\n如果您检测设备或升级固件，则可以检测到此应用程序可能正常运行。\n\n即使您的设备使用USB拇指驱动器正常工作，在此应用程序可能正常工作之前，您需要ROOT。“", true);
			            } else {
    			            activity.showError("未找到 Wi-Fi 设备,您的 Android 设备与 Android USB 主机 API 不兼容。设备较新的固件可能会解决此问题。\n\n这不是我们的支持可以帮助您。如果需要,请联系设备制造商", true);
			            }
			        } else {
			            // Cancelling after a failure finishes the activity, stops the service and
			            // exits the process.
			            activity.finish();
				        PTPService.stopService(activity);
    					System.exit(0);				        
			        }
			    } else {
			    	activity.proceed();
			    }
			}
		} else {
		    // On success the activity proceeds only if no session is already active.
		    if (!activity.isSessionActive()) {
                activity.proceed();
		    }
		}
    }

    @Override
    protected Object doInBackground(Object... params) {
        // start methods pass an Integer array cast to Object[], so this cast back succeeds.
        return connect((Integer[]) params);
    }
    
    @Override
    protected void onPostExecute(Object result) {
        // connect returns only 0 or 1, so unboxing here does not meet null.
        handleResult((Integer) result);
    }

    @Override
    protected void onPreExecute() {
		// Reset so handleResult sees only flags set during this attempt.
		activity.cameraFoundNoConnection = false;
		activity.cameraPairedElsewhere = false;
		// The field is cleared before dismissing so the activity no longer holds the old alert.
		AlertDialog dialog = activity.alertDialog;
		activity.alertDialog = null;
        if (dialog != null) {
        	dialog.dismiss();
        }
        
        if (activity.active) {
        	// Only a plain search resets the search; NFC and tap-waiting attempts keep it.
        	if (!nfc && !waitingForNfc) {
        		activity.resetSearch();
        	}
			activity.resetState();
			
	        showProgressDialog();

			// Cleared again in handleResult once the attempt ends.
			activity.cancelHandler = new CancelHandler(this);
        } else {
            // No dialog is shown for an inactive activity, so the posted updaters find null and
            // skip.
            progressDialog = null;
        }
    }
}
