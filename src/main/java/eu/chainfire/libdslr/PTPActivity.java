package eu.chainfire.libdslr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

/**
 * Base of every camera screen. onCreate starts and binds PTPService; once bound and resumed it runs
 * WifiConnectTask, which attaches the screen to the service's session: the camera then arrives in
 * bindingConnection and storageIds, its events reach the PTPEventListener methods, and onCameraReady
 * is called (subclasses call super, and bind their views when it returns true). While the connect
 * dialog waits for NFC, NFC tags come here and a tag's WiFi network is joined (startNfc).
 */
public class PTPActivity extends Activity implements PTPEventListener, CameraCallback {
    public static String progressTitle = null;
    public BindingConnection bindingConnection = null;
    public CameraSession session = null;
    // storage ids of the camera
    public ArrayList<Integer> storageIds = new ArrayList<Integer>();
    public boolean active = false;
    public AlertDialog alertDialog = null;
    public String failedNfcSsid = null;
    public boolean cameraFoundNoConnection = false;
    public boolean cameraPairedElsewhere = false;
    public Runnable restartTask = null;
    public CancelHandler cancelHandler = null;
    Handler handler = new Handler();
    private final ArrayList<Dialog> dialogs = new ArrayList<Dialog>();
    private boolean connectStarted = false;
    private boolean nfcWaiting = false;
    private boolean nfcDispatch = false;
    private WifiConfiguration nfcConfig = null;

    public BindingConnection getBindingConnection() {
        return bindingConnection;
    }

    public AlertDialog.Builder createDialogBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    public ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    /** Shows the dialog; the screen dismisses it when it is destroyed. */
    public void showManagedDialog(Dialog dialog) {
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (!dialogs.get(i).isShowing()) {
                dialogs.remove(i);
            }
        }
        dialogs.add(dialog);
        dialog.show();
    }

    public void showError(String message) {
        showError(message, false);
    }

    /**
     * fatal: the screen cannot go on without the camera; the dialog offers retry (restartTask, when
     * there is one) and exit (the screen closes and the service stops).
     */
    public void showError(String message, boolean fatal) {
        AlertDialog.Builder builder = createDialogBuilder(this).setTitle(progressTitle).setMessage(message);
        if (fatal) {
            final Runnable retry = restartTask;
            if (retry != null) {
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry.run();
                    }
                });
            }
            builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    PTPService.stopService(PTPActivity.this);
                }
            });
            builder.setCancelable(false);
        } else {
            builder.setNeutralButton("确定", null);
        }
        showAlert(builder);
    }

    /** onClose, when not null, runs when the user closes the error with 确定. */
    public void showError(String message, final Runnable onClose) {
        AlertDialog.Builder builder = createDialogBuilder(this).setTitle(progressTitle).setMessage(message);
        builder.setNeutralButton("确定", onClose == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClose.run();
            }
        });
        showAlert(builder);
    }

    public void showMessage(String message) {
        showMessage(message, false);
    }

    /** close: the screen closes when the message is dismissed. */
    public void showMessage(String message, boolean close) {
        AlertDialog.Builder builder = createDialogBuilder(this).setTitle(progressTitle).setMessage(message);
        builder.setNeutralButton("确定", !close ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        showAlert(builder);
    }

    // One message at a time: a new one replaces the last.
    private void showAlert(AlertDialog.Builder builder) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = builder.create();
        showManagedDialog(alertDialog);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    /** A WifiConfiguration SSID without its quotes. */
    public String displaySsid(String ssid) {
        if ((ssid != null) && (ssid.length() >= 2) && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Before a search that is not an NFC connect: no NFC failure left, no waiting for tags. */
    public void resetSearch() {
        failedNfcSsid = null;
        setNfcWaiting(false);
    }

    /** Before each connect: the storage ids come again with the camera. */
    public void resetState() {
        storageIds.clear();
    }

    /** True while bound to the service's session. */
    public boolean isSessionActive() {
        return session != null;
    }

    /** The connect makes a camera search while this screen has no camera. */
    public boolean shouldInitSession() {
        return (bindingConnection == null) || (bindingConnection.camera == null);
    }

    /** The connect dialog stays until the camera has reached this screen. */
    public boolean waitForCameraBoot() {
        return true;
    }

    /** Connect failures are shown (not passed to proceed). */
    public boolean showConnectErrors() {
        return true;
    }

    /** Goes on without the connect's session: binds to the service if that has not happened. */
    public void proceed() {
        if (bindingConnection == null) {
            bindingConnection = PTPService.startAndBind(this, handler, new BoundRunnable(this), null);
        }
    }

    // CameraCallback: called on the searching thread, read by handleResult afterwards.
    @Override
    public void onCameraUnavailable(boolean pairedElsewhere) {
        if (pairedElsewhere) {
            cameraPairedElsewhere = true;
        } else {
            cameraFoundNoConnection = true;
        }
    }

    // ------------------------------------------------------------------------
    // PTPEventListener METHODS
    // ------------------------------------------------------------------------

    @Override
    public boolean onCameraReady(int connectionId) {
        storageIds.clear();
        if (session != null) {
            for (long id : session.storageIds) {
                storageIds.add(Integer.valueOf((int) id));
            }
        }
        return (bindingConnection != null) && (bindingConnection.camera != null);
    }

    /** A lost link: the camera is gone from this screen, which offers to connect again. */
    @Override
    public void onStateChanged(int connectionId, boolean connected, boolean busy) {
        if (!connected && (bindingConnection != null) && (bindingConnection.camera != null)) {
            bindingConnection.camera = null;
            bindingConnection.liveView = null;
            storageIds.clear();
            showError("与相机的连接已断开", true);
        }
    }

    @Override
    public void onNewObject(int connectionId, ObjectInfo objectInfo) {
    }

    @Override
    public void onDevicePropertyChanged(int connectionId, long propertyCode, long value, int size) {
    }

    @Override
    public void onTimerTick(int msecs, long id) {
    }

    @Override
    public void onResultReceived(int connectionId, CommandResult result) {
        if (result != null) {
            result.recycle();
        }
    }

    // ------------------------------------------------------------------------
    // SERVICE AND NFC
    // ------------------------------------------------------------------------

    void onServiceBound() {
        if ((bindingConnection == null) || (bindingConnection.session == null)) {
            return;
        }
        session = bindingConnection.session;
        if (active) {
            startConnect();
        }
    }

    private void startConnect() {
        if (!connectStarted) {
            connectStarted = true;
            new WifiConnectTask(this).start(this, session, handler, this);
        }
    }

    /** While waiting, NFC tags with a WiFi record come to this screen (onNewIntent). */
    void setNfcWaiting(boolean waiting) {
        nfcWaiting = waiting;
        updateNfcDispatch();
    }

    // Foreground dispatch is only allowed while resumed.
    private void updateNfcDispatch() {
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);
        boolean wanted = nfcWaiting && active;
        if ((nfc == null) || (wanted == nfcDispatch)) {
            return;
        }
        nfcDispatch = wanted;
        if (wanted) {
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                filter.addDataType(WifiUtils.WSC_MIME_TYPE);
            } catch (IntentFilter.MalformedMimeTypeException e) {
            }
            PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            nfc.enableForegroundDispatch(this, intent, new IntentFilter[] { filter }, null);
        } else {
            nfc.disableForegroundDispatch(this);
        }
    }

    /** A tag's WiFi network: used once the screen is resumed (Android delivers tags while paused). */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        nfcConfig = WifiUtils.getNfcConfiguration(intent);
        if (active) {
            connectNfc();
        }
    }

    /** The running connect retries with the tag's network, or a new NFC connect starts. */
    private void connectNfc() {
        WifiConfiguration wifiConfig = nfcConfig;
        nfcConfig = null;
        if ((wifiConfig == null) || (session == null)) {
            return;
        }
        setNfcWaiting(false);
        if (cancelHandler != null) {
            cancelHandler.retryNfc(wifiConfig);
        } else {
            new WifiConnectTask(this).startNfc(this, session, handler, this, wifiConfig);
        }
    }

    // ------------------------------------------------------------------------
    // LIFECYCLE
    // ------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (progressTitle == null) {
            progressTitle = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        bindingConnection = PTPService.startAndBind(this, handler, new BoundRunnable(this), null);
        if (bindingConnection == null) {
            showError("无法启动相机服务", true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        if (session != null) {
            if (!connectStarted) {
                startConnect();
            } else if (cancelHandler == null) {
                // back from the background: the camera and its events come again
                session.attach(this);
            }
        }
        connectNfc();
        updateNfcDispatch();
    }

    @Override
    protected void onPause() {
        active = false;
        updateNfcDispatch();
        if ((bindingConnection != null) && (bindingConnection.camera != null)) {
            bindingConnection.camera.pauseUpdates();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        dialogs.clear();
        if (session != null) {
            session.detach(this);
        }
        PTPService.unbindService(this, bindingConnection);
        super.onDestroy();
    }
}
