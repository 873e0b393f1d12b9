/*
 * Runs one exposure bracket as a background task. runBracketing gets a ShotSession for the mode
 * and an ExposurePlan from the owning BracketSequencer. It sets each planned value on the camera,
 * retrying until it is accepted, and takes a frame per value through captureAt. In mode 3 each
 * frame is a timed capture, and session 2's saved value is reapplied after every change.
 * Afterwards the original value is restored, and the run waits for saved files and, outside mode
 * 3, for the camera to report the restored value. Camera callbacks write the shared flags under
 * lock, and finishCapture posts one of three callbacks.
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
import eu.chainfire.libdslr.DevicePropertyListener;
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ObjectListener;
import eu.chainfire.libdslr.PTPActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class HdrCapture extends BackgroundTask implements CaptureListener, ObjectListener, DevicePropertyListener {
	final BracketSequencer owner;
	private int shotCount = 0;
	/**
	 * Guards captureDone, captureFailed and reportedValue, which camera callbacks write while the
	 * worker reads them.
	 */
	private Integer lock = new Integer(0);
	private boolean captureDone = false;
	private boolean captureFailed = false;
	boolean cancelled = false;
	private int sessionId = 0;
	private Handler handler = null;
	Context context = null;
	private boolean showProgress = true;
	private Runnable onSuccess = null;
	private Runnable onSecondary = null;
	private Runnable onFailure = null;
	/**
	 * Mode 3 takes timed captures and reapplies session 2; mode 4 leaves the exposure description
	 * out of the status text.
	 */
	private int mode = 4;
	private int evStart = 0;
	private int evStep = 6;
	private int shots = 5;
	private int bulbMs = 0;
	private int delayMs = 0;
	private int stepMode = 0;
	private boolean restoreFocus = true;
	private long propertyCode = 0;
	private long reportedValue = 0;
	private int rechargeDelay = 0;
	/**
	 * Set to the inverse of skipLastWait by startCapture.
	 */
	private boolean waitAfterLast = false;
	private PowerManager.WakeLock wakeLock = null;
	ProgressDialog progressDialog = null;
	/**
	 * Filled only when showProgress registered the object listener.
	 */
	private List savedFiles = Collections.synchronizedList(new ArrayList());
	
	HdrCapture(BracketSequencer owner) {
		this.owner = owner;
	}
	
	/**
	 * Starts one shot and polls every 32 ms until captureDone is set. Mode 3 uses a timed capture
	 * lasting the profile value. Other modes pass keepFocus and apply delayMs only to the first
	 * shot. Any successful shot that is not the last is padded to rechargeDelay.
	 */
	private boolean captureAt(ShotSession profile, boolean keepFocus, boolean first, boolean last) {
		synchronized (lock) {
			captureDone = false;
			captureFailed = false;
		}

        long startTime = SystemClock.elapsedRealtime();
		if (mode == 3) {
			owner.host.camera.captureBulb((int) profile.getValue());
		} else {
			owner.host.camera.capture(keepFocus, first ? delayMs : 0);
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

		// For example, rechargeDelay 2000 and a frame that took 500 ms sleep 1500 ms more; a
		// failed frame returns at once.
		if (!failed && (!last)) {
			long endTime = SystemClock.elapsedRealtime();
			if ((endTime - startTime) < rechargeDelay) {
				try {
                    Thread.sleep(rechargeDelay - (endTime - startTime));
				} catch (Exception e) {
				}
			}
		}

		return (!failed);
	}
	
	/**
	 * Returns 0 when every frame succeeded or the run was cancelled, and 1 when a frame failed.
	 * The finally block restores the exposure on every exit, exceptions included.
	 */
	protected Integer runBracketing(Integer... params) {
		ShotSession profile = owner.getShotSession(mode);
		// onPropertyChanged copies the values reported for propertyCode into reportedValue.
		propertyCode = profile.getPropertyCode();
		reportedValue = profile.getValue();
		// Session 2 is read as isoProfile and its current value kept, so mode 3 can set it back
		// after each exposure change.
		ShotSession isoProfile = owner.getShotSession(2);
		long isoValue = isoProfile.getValue();
		// In mode 3 the profile starts at bulbMs, and isoProfile's value is reapplied after
		// every profile change.
		if (mode == 3) {				
			profile.setValue(bulbMs);
		}
		
		owner.host.camera.setPropertyListener(sessionId, handler, this);
		owner.host.camera.setCaptureListener(sessionId, handler, this);
		// Without showProgress no object listener is registered, and the wait for saved files is
		// skipped too.
		if (showProgress) {
			owner.host.camera.setObjectListener(sessionId, handler, this);
		}
        owner.host.camera.setCapturing(true);
        owner.host.camera.setRestoreFocus(restoreFocus);
		// Read once, before any change, so every planned target is computed from the same starting
		// value.
		long baseValue = profile.getBaseValue();
		int result = 0;
		boolean completed = false;

        try {
            owner.host.camera.setProperty(0xD106L, 0L);
            owner.host.camera.setProperty(0xD1D9L, 0L);

            owner.host.camera.setPropertyWithSize(0xD11DL, 0L, 0);
            owner.host.camera.setPropertyWithSize(0xD1DFL, 0L, 0);

            ExposurePlan plan = owner.createPlan(mode, evStart, evStep, shots, bulbMs);

            int shot = 1;
            for (int ev : plan.evSteps) {
                // Each EV step maps to an absolute target from the fixed baseValue, not from the
                // previous frame's value.
                long exposureTarget = profile.computeValue(ev, baseValue);
                boolean done = false;
                // Retries with no pause until the value is accepted. In mode 3 the exposure call's
                // result is ignored, and only the ISO call decides.
                while (!done) {
                    if (mode == 3) {
                        profile.setValue(exposureTarget);
                        done = isoProfile.setValue(isoValue);
                    } else {
                        done = profile.setValue(exposureTarget);
                    }
                }

                // For example, 5 planned steps with skipLastWait false leave last false for frame
                // 5 too, so it also shows the recharge line and waits for rechargeDelay.
                boolean last = (shot == plan.evSteps.length) && !waitAfterLast;

                String status = "拍 " + String.valueOf(shot) + " of " + String.valueOf(plan.evSteps.length) + " ...";
                status = status + "\n\n曝光补偿: " + owner.formatEv(ev) + " EV";
                if (mode != 4) {
                    status = status + "\n\n" + profile.describe(exposureTarget);
                }
                if ((rechargeDelay > 0) && (!last)) {
                    status = status + "\n\n频闪充电: " + String.valueOf(rechargeDelay / 1000) + " 秒";
                }

                status = status + '\n' + '\n' + "拍摄中 ...";
                showStatus(status);

                // stepMode 0 keeps the focus on every shot, 1 on every shot but the first, and any
                // other value autofocuses before every shot.
                if (!captureAt(
                        profile,
                        (stepMode == 0) || ((stepMode == 1) && (shot != 1)),
                        shot == 1,
                        last)) {
                    result = 1;
                    break;
                }

                // Counts successful frames only; finishCapture uses it to tell a partial run from
                // one with no frames.
                shotCount++;

                shot++;

                // Read under the context monitor after each completed frame. A cancel ends the run
                // with result 0, which is reported as success.
                synchronized (context) {
                    if (cancelled) {
                        result = 0;
                        break;
                    }
                }
            }
            completed = true;
        } finally {
            // The original value is restored after a failure, a cancel or an exception, with the
            // same retry rule as in the loop.
            long originalValue = profile.getOriginalValue();
            boolean done = false;
            while (!done) {
                if (mode == 3) {
                    profile.setValue(originalValue);
                    done = isoProfile.setValue(isoValue);
                } else {
                    done = profile.setValue(originalValue);
                }
            }

            owner.host.camera.setRestoreFocus(false);
            owner.host.camera.setCaptureListener(sessionId, handler, null);
            owner.host.camera.setCapturing(false);
            if (showProgress) {
                showStatus(completed ? "等待文件保存..." : "等待文件保存完毕...");

                // Polls every 32 ms until at least shotCount distinct names have arrived.
                while (savedFiles.size() < shotCount) {
                    try {
                        Thread.sleep(32);
                    } catch (Exception e) {
                    }
                }
                owner.host.camera.setObjectListener(sessionId, handler, null);
            }

            // wait until the camera reports the restored value
            if (mode != 3) {
                // Re-sends the value every 16 ms until onPropertyChanged has copied it into
                // reportedValue. Mode 3 skips this check.
                boolean pass = false;
                while (!pass) {
                    profile.setValue(originalValue);
                    synchronized (lock) {
                        pass = (reportedValue == originalValue);
                    }
                    if (!pass) {
                        try {
                            Thread.sleep(16);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Removed last because the restore check above depends on onPropertyChanged.
            owner.host.camera.setPropertyListener(sessionId, handler, null);
        }

        return ((result == 0) ? 0 : 1);
	}

	/**
	 * Keeps the lowercase name before the first dot, once. For example, IMG_0002.CR2 and
	 * IMG_0002.JPG both count as img_0002.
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
	 * Done when not pending or when failed; pending without failure keeps captureAt polling.
	 */
	@Override
	public void onCaptureComplete(int sessionId, boolean pending, boolean failed) {
		synchronized (lock) {
			captureDone = ((!pending) || (failed));
			captureFailed = failed;
		}
	}

	/**
	 * Only changes to propertyCode are recorded; other properties reported during the run are
	 * ignored.
	 */
	@Override
	public void onPropertyChanged(int sessionId, long code, long value, int size) {
		synchronized (lock) {
			if (code == propertyCode) {
				reportedValue = value;
			}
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
	 * Releases the wake lock and dismisses the dialog, then posts a callback. onSuccess is posted
	 * for 0, onSecondary for a failure after at least one frame, and onFailure when no frame was
	 * taken; nulls are skipped. context and handler are then cleared.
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
        if (CameraUtils.debug) CameraUtils.log("GC_EXPLICIT HDRCapture.java#1");
		System.gc();
	}
	
	/**
	 * Shows the cancellable dialog when showProgress is set and takes a partial wake lock that
	 * finishCapture releases.
	 */
	@Override
	protected void onPreExecute() {
		if (showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("HDR/AEB 拍摄");
			progressDialog.setMessage("拍摄中 ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new HdrCancelListener(this));
			progressDialog.setButton("取消", new HdrCancelButtonListener(this));
			((PTPActivity)context).showManagedDialog(progressDialog);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		
		wakeLock = 	((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"DSLR控制器HDR/AEB 开关");
		wakeLock.acquire();
	}
	
	/**
	 * Posts the text through handler, since runBracketing calls this from the worker; nothing is
	 * posted without showProgress.
	 */
	protected void showStatus(String message) {
		if (showProgress) {
			HdrStatusMessageRunnable statusMessage = new HdrStatusMessageRunnable(this);
			statusMessage.message = message;
			handler.post(statusMessage);
		}
	}

	/**
	 * Stores the settings, resets the per-run flags and reads the recharge delay. It starts the
	 * task only if owner.canStart(mode) allows it, and returns that answer. When refused, nothing
	 * runs and no wake lock is taken, though the fields already hold the new settings.
	 */
	public boolean startCapture(
			int sessionId,
			Handler handler,
			Context context,
			boolean showProgress,
			int mode,
			int evStart,
			int evStep,
			int shots,
			int bulbMs,
			int stepMode,
			boolean restoreFocus,
			int delayMs,
			Runnable onSuccess,
			Runnable onSecondary,
			Runnable onFailure,
			boolean skipLastWait) {

		this.sessionId = sessionId;
		this.handler = handler;
		this.context = context;
		this.showProgress = showProgress;
		this.mode = mode;
		this.evStart = evStart;
		this.evStep = evStep;
		this.shots = shots;
		this.bulbMs = bulbMs;
		this.stepMode = stepMode;
		this.restoreFocus = restoreFocus;
		this.delayMs = delayMs;
		this.onSuccess = onSuccess;
		this.onSecondary = onSecondary;
		this.onFailure = onFailure;
		this.shotCount = 0;
		this.captureDone = false;
		this.captureFailed = false;
		this.cancelled = false;

		// 频闪效果延迟
		try {
			// Whole seconds as text: "3" gives 3000 ms, and text that does not parse leaves the
			// current value.
			this.rechargeDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("strobe_recharge", "0")) * 1000;
		} catch (Exception e) {
		}
		this.waitAfterLast = !skipLastWait;

		boolean allowed = owner.canStart(this.mode);

		if (allowed) {
			// On the pool: focus bracket and time-lapse start this from their own task, which
			// holds the serial executor until this one ends.
			executeOnExecutor(THREAD_POOL_EXECUTOR, (Object[]) new Integer[0]);
		}

		return allowed;
	}

}
