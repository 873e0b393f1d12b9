/*
 * Runs a focus bracket as a background task. Each frame is one picture, and the focus is driven
 * before the next frame. Mode 0 takes each frame with a direct camera capture. Any other mode
 * hands each frame to the BracketSequencer created in startCapture. The worker blocks on
 * captureDone and captureFailed, which onCaptureComplete sets under lock, and on savedFiles, which
 * onObjectAdded fills. startCapture stores the settings and starts the task, and finishCapture
 * turns the result into one of three posted callbacks.
 */
package eu.chainfire.dslrcontroller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import eu.chainfire.libdslr.BackgroundTask;
import eu.chainfire.libdslr.CameraUtils;
import eu.chainfire.libdslr.CaptureListener;
import eu.chainfire.libdslr.ObjectData;
import eu.chainfire.libdslr.ObjectDataListener;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ObjectListener;
import eu.chainfire.libdslr.PTPActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class FocusBracketCapture extends BackgroundTask implements CaptureListener, ObjectDataListener, ObjectListener {
	final CameraSession owner;
	private BracketSequencer sequencer;
	int shotCount = 0;
	/**
	 * Monitor for captureDone and captureFailed: onCaptureComplete writes them and captureShot
	 * polls them from the worker.
	 */
	Integer lock = new Integer(0);
	boolean captureDone = false;
	boolean captureFailed = false;
	boolean cancelled = false;
	private int sessionId = 0;
	private Handler handler = null;
	Context context = null;
	private boolean showProgress = true;
	private Runnable onSuccess = null;
	private Runnable onSecondary = null;
	private Runnable onFailure = null;
	private int focusDirection = 1;
	private int focusSteps = 1;
	private int focusStepSize = 1;
	private int shots = 3;
	/**
	 * 0 takes a single direct capture per frame; any other value runs a sequencer capture per
	 * frame using the hdr fields below.
	 */
	private int mode;
	private int hdrMode;
	private int hdrCenter;
	private int hdrStep;
	int hdrShots;
	private int focusDelay;
	private int rechargeDelay = 0;
	private PowerManager.WakeLock wakeLock = null;
	ProgressDialog progressDialog = null;
    /**
     * Distinct lowercase base names of reported files, so the end of runBracketing can wait until
     * their count reaches shotCount.
     */
    private List savedFiles = Collections.synchronizedList(new ArrayList());

	FocusBracketCapture(CameraSession owner) {
		this.owner = owner;
	}
	
	/**
	 * Takes one frame and blocks until it is reported finished. Returns false if it failed or the
	 * wait was interrupted. The flags are reset under lock before capturing, so a completion left
	 * from an earlier frame cannot end this wait.
	 */
	private boolean captureShot(boolean last) {
		synchronized (lock) {
			captureDone = false;
			captureFailed = false;
		}

        long startTime = SystemClock.elapsedRealtime();
		if (this.mode == 0) {
			owner.host.camera.capture(true, 5000);
		} else {
			// The hdr settings, a 5000 value and three runnables built on this object go to the
			// sequencer on every frame; last tells it whether this is the final frame.
			sequencer.startCapture(
					sessionId,
					handler,
					context,
					false,
					hdrMode,
					hdrCenter,
					hdrStep,
					hdrShots,
					0,
					0,
					false,
					5000,
					new OnSuccessRunnable(this),
					new OnRetakeRunnable(this),
					new OnFailureRunnable(this),
					last
					);
		}

		boolean done = false;
		boolean failed = false;

		// an interrupted sleep marks the shot as failed, but waiting goes on until the camera reports completion
		while (!done) {
			synchronized (lock) {
				done = captureDone;
			}
			if (!done) {
				try {
                    Thread.sleep(32);
				} catch (Exception e) {
					failed = true;
				}
			}
		}
		
		if (!failed) {
			synchronized (lock) {
				failed = captureFailed;
			}
		}

		// Padding applies only in mode 0 and never after the last frame. For example,
		// rechargeDelay 3000 and a capture that took 1200 ms sleep 1800 ms more; a 3500 ms capture
		// does not sleep.
		if (!failed && (!last) && (this.mode == 0)) {
			long endTime = SystemClock.elapsedRealtime();
			if ((endTime - startTime) < this.rechargeDelay) {
				try {
                    Thread.sleep(this.rechargeDelay - (endTime - startTime));
				} catch (Exception e) {
				}
			}
		}

		return (!failed);
	}
	
	/**
	 * Registers this object for camera callbacks, runs the frames, and undoes the capture state in
	 * finally on every exit. Returns 0 when all frames succeeded or the user cancelled, and 1 when
	 * a frame failed.
	 */
	protected Integer runBracketing(Integer... params) {
		owner.host.camera.setCaptureListener(sessionId, handler, this);
		owner.host.camera.setObjectListener(sessionId, handler, this);
        owner.host.camera.setCapturing(true);
		owner.host.camera.setObjectDataListener(handler, this);
		int result = 0;
		boolean completed = false;

        try {
            owner.host.camera.setProperty(0xD106L, 0L);
            owner.host.camera.setProperty(0xD1D9L, 0L);

            owner.host.camera.setPropertyWithSize(0xD11DL, 0L, 0);
            owner.host.camera.setPropertyWithSize(0xD1DFL, 0L, 0);

            for (int shot = 0; shot < this.shots; shot++) {
                boolean last = (shot == (this.shots - 1));

                String status = "拍摄 " + String.valueOf(shot + 1) + " of " + String.valueOf(this.shots) + " ...\n\n";
                if ((this.rechargeDelay > 0) && (!last)) {
                    status = status + "频闪充电: " + String.valueOf(this.rechargeDelay / 1000) + " 秒" + '\n' + '\n';
                }
                status = status + "拍摄中 ...";
                showStatus(status);

                // A failed frame stops the loop with result 1. shotCount still holds the frames
                // taken, which finishCapture uses to choose between onSecondary and onFailure.
                if (!this.captureShot(last)) {
                    result = 1;
                    break;
                }
                this.shotCount++;

                // Focus is not moved after the last shot. Each drive waits focusDelay first. For
                // example, focusSteps 4, focusDirection -1 and focusStepSize 3 give four drives of
                // -3, -12 in total.
                if (shot < (this.shots - 1)) {
                    showStatus("对焦调整...");
                    for (int step = 0; step < this.focusSteps; step++) {
                        try {
                            Thread.sleep(this.focusDelay);
                        } catch (Exception e) {
                        }
                        owner.host.camera.driveFocus(this.focusDirection * this.focusStepSize);
                    }
                }

                // Cancellation is checked only after a frame and its focus moves. It never
                // interrupts a capture, and it ends the run with result 0, which finishCapture
                // reports as success.
                synchronized (context) {
                    if (cancelled) {
                        result = 0;
                        break;
                    }
                }
            }
            completed = true;
        } finally {
            owner.host.camera.stopFocusDrive();

            owner.host.camera.setCaptureListener(sessionId, handler, null);
            owner.host.camera.setCapturing(false);
            showStatus(completed ? "等待文件被保存 ..." : "等待文件保存 ...");

            // Polls every 32 ms until as many distinct file names have arrived as frames were
            // counted. The object listener stays registered until then so onObjectAdded keeps
            // counting.
            while (savedFiles.size() < shotCount) {
                try {
                    Thread.sleep(32);
                } catch (Exception e) {
                }
            }
            owner.host.camera.setObjectListener(sessionId, handler, null);
        }

        return ((result == 0) ? 0 : 1);
	}

	/**
	 * Keeps the lowercase name before the first dot, once. For example, DSC_0001.JPG and
	 * DSC_0001.NEF both become dsc_0001, so a frame saved in two formats counts as one file.
	 */
	@Override
	public void onObjectAdded(int sessionId, ObjectInfo objectInfo) {
        if ((objectInfo != null) && (objectInfo.filename != null)) {
            String name = objectInfo.filename.toLowerCase();
            if (name.indexOf(".") > -1) {
                name = name.substring(0, name.indexOf("."));
            }
            if (savedFiles.indexOf(name) == -1) {
                savedFiles.add(name);
            }
        }
	}
	
	@Override
	public void onProgress(int sessionId, long progress) {
		// not implemented
	}

	/**
	 * Done when no longer pending or when failed; pending true with failed false keeps captureShot
	 * waiting.
	 */
	@Override
	public void onCaptureComplete(int sessionId, boolean pending, boolean failed) {
		synchronized (lock) {
			captureDone = ((!pending) || (failed));
			captureFailed = failed;
		}
	}

	/**
	 * Object data is released at once; only the file names from onObjectAdded are used.
	 */
	@Override
	public void onObjectData(int sessionId, ObjectData objectData) {
		if (objectData != null) {
            objectData.release();
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		return runBracketing((Integer[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		finishCapture((Integer) result);
	}
	
	/**
	 * Releases the wake lock from onPreExecute and closes the dialog, then posts one callback.
	 * onSuccess is posted for result 0, onSecondary for a failure after at least one frame, and
	 * onFailure when none was taken; a null callback is skipped. context and handler are cleared,
	 * so showStatus must not run afterwards.
	 */
	protected void finishCapture(Integer result) {
		wakeLock.release();

		if (showProgress) {
			progressDialog.dismiss();
		}
		
		if (result == 0) {
			if (onSuccess != null) {
				handler.post(onSuccess);
			}
		} else {
			if (shotCount > 0) {
				if (onSecondary != null) {
					handler.post(onSecondary);
				}				
			} else {
				if (onFailure != null) {
					handler.post(onFailure);
				}								
			}
		}		

		context = null; handler = null;
        if (CameraUtils.debug) CameraUtils.log("GC_EXPLICIT FocusBracketCapture.java#1");
		System.gc();
	}
	
	/**
	 * Builds the cancellable progress dialog when showProgress is set, then takes a partial wake
	 * lock, held until finishCapture, so the CPU keeps running through the bracket.
	 */
	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("对焦包围曝光");
			progressDialog.setMessage("拍摄中 ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new FocusCancelListener(this));
			progressDialog.setButton("取消", new FocusCancelButtonListener(this));
			((PTPActivity)context).showManagedDialog(progressDialog);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		wakeLock = 	((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"DSLR控制器对焦包围开关");
		wakeLock.acquire();
	}
	
	/**
	 * Goes through handler rather than touching the dialog, because runBracketing calls this from
	 * the worker.
	 */
	protected void showStatus(String message) {
		if (showProgress) {
			StatusMessageRunnable statusMessage = new StatusMessageRunnable(this);
			statusMessage.message = message;
			handler.post(statusMessage);
		}
	}

	/**
	 * Stores the settings, resets the per-run counters and flags, creates a new BracketSequencer
	 * and starts the task; always returns true.
	 */
	public boolean startCapture(
			int sessionId,
			Handler handler,
			Context context,
			boolean showProgress,
			int focusDirection,
			int focusSteps,
			int focusStepSize,
			int shots,
			int mode,
			int hdrMode,
			int hdrCenter,
			int hdrStep,
			int hdrShots,
			int focusDelay,
			Runnable onSuccess,
			Runnable onSecondary,
			Runnable onFailure) {

		this.sessionId = sessionId;
		this.handler = handler;
		this.context = context;
		this.showProgress = showProgress;
		this.focusDirection = focusDirection;
		this.focusSteps = focusSteps;
		this.focusStepSize = focusStepSize;
		this.shots = shots;
		this.mode = mode;
		this.hdrMode = hdrMode;
		this.hdrCenter = hdrCenter;
		this.hdrStep = hdrStep;
		this.hdrShots = hdrShots;
		this.focusDelay = focusDelay;
		this.onSuccess = onSuccess;
		this.onSecondary = onSecondary;
		this.onFailure = onFailure;
		this.shotCount = 0;
		this.captureDone = false;
		this.captureFailed = false;
		this.cancelled = false;

		// 频闪效果延迟
		try {
			// Whole seconds as text: "2" gives 2000 ms, a missing key gives 0, and text that does
			// not parse leaves the current value.
			this.rechargeDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("strobe_recharge", "0")) * 1000;
		} catch (Exception e) {
		}

		this.sequencer = new BracketSequencer(owner.host);

		execute((Object[]) new Integer[0]);

		return true;
	}

}
