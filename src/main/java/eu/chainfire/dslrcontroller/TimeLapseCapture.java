/*
 * Runs a time-lapse sequence as a background task on the host activity's camera connection.
 * configure stores every parameter, reads the strobe recharge delay, builds a BracketSequencer and
 * starts the task; onPreExecute then shows the optional dialog, takes a wake lock and calls
 * listener.setup. runCapture optionally waits for an HHMM start time, then takes each shot through
 * takeShot, which triggers a capture and polls the captureDone flag guarded by lock, and paces
 * shots to intervalMs. onObjectAdded records saved file names so the run can wait for them before
 * finishCapture posts the success, partial or failure runnable.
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
import eu.chainfire.libdslr.ObjectInfo;
import eu.chainfire.libdslr.ObjectListener;
import eu.chainfire.libdslr.PTPActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

class TimeLapseCapture extends BackgroundTask implements CaptureListener, ObjectListener {

	final CaptureActivity host;

	int shotsTaken = 0;
	boolean captureDone = false;
	boolean captureFailed = false;
	boolean cancelled = false;
	/**
	 * Monitor for captureDone and captureFailed, which completion callbacks write and takeShot
	 * reads on the worker thread.
	 */
	Integer lock = new Integer(0);

	private int cameraId = 0;
	private Handler handler = null;
	Context context = null;
	private int startTime = -1;
	private boolean showProgress = true;
	private int intervalMs;
	private int shotCount;
	private int mode;
	private int bulbMs;
	private int hdrMode;
	private int hdrCenter;
	private int hdrStep;
	int hdrShots;
	private Runnable onSuccess = null;
	private Runnable onPartial = null;
	private Runnable onFailure = null;
	private int afMode;

	/**
	 * Minimum milliseconds from the start of one mode-0 capture to the next, set by configure from
	 * the strobe_recharge preference.
	 */
	private int rechargeDelay = 0;
	
	private BracketSequencer mSequencer;
	
	private TimeLapseCallback listener = CaptureActivity.defaultTimeLapseListener;

	volatile ProgressDialog progressDialog = null;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Lowercased base names of files the camera reports; synchronized because onObjectAdded adds
	 * to it while runCapture polls its size.
	 */
	private List savedFiles = Collections.synchronizedList(new ArrayList());

	TimeLapseCapture(CaptureActivity host) {
		super();
		this.host = host;
	}

	/**
	 * Triggers one capture and blocks until it completes, returning false if it failed or the wait
	 * was interrupted. Mode 0 fires the camera directly, as a bulb exposure when bulbMs is
	 * positive; other modes hand the bracket parameters to the sequencer.
	 */
	private boolean takeShot(final ShotSession session, long iso, boolean keepFocus, final boolean last) {
		synchronized (lock) {
			captureDone = false;
			captureFailed = false;
		}
		boolean failed = false;
		long millis = SystemClock.elapsedRealtime();
		if (mode == 0) {
			if (bulbMs > 0) {
				host.connection.camera.captureBulb(bulbMs);
			} else {
				host.connection.camera.capture(keepFocus, 0);
			}
		} else {
			mSequencer.startCapture(
					cameraId, handler, context,
					false,
					hdrMode, hdrCenter, hdrStep,
					hdrShots, bulbMs,	(keepFocus ? 0 : 1),
					true,
					0,
					new ProgressCallback(this),
					new ErrorCallback(this),
					new DoneCallback(this),
					last);
		}
		// Polls every 32 ms; an interrupted sleep marks the shot failed, but the loop still waits
		// for captureDone.
		while (true) {
			synchronized (lock) { if (captureDone) break; }
			try { Thread.sleep(32); } catch (Exception ex) { failed = true; }
		}
		if (!failed) {
			synchronized (lock) { failed = captureFailed; }
		}
		if (mode == 0) {
			while (true) {
				// Retries until the session accepts the ISO the listener returns for the value
				// read at the start of the run.
				boolean accepted = session.setValue(listener.getIsoOrDefault(iso));
				if (accepted) break;
			}
		}
		// Example: rechargeDelay 5000 and a capture that took 1200 ms sleep 3800 ms more. There is
		// no pause after a failed or final shot, or outside mode 0.
		if (!failed && !last && (mode == 0)) {
			millis = SystemClock.elapsedRealtime() - millis;
			if (millis < rechargeDelay) {
				try { Thread.sleep(rechargeDelay - millis); } catch (Exception ex) { }
			}
		}
		return !failed;
	}

	/**
	 * Worker-thread body: registers for events, resets four camera properties, waits for the start
	 * time, runs the shot loop, and in finally unregisters and waits for saved files.
	 */
	protected Integer runCapture(Integer... unused) {
		ShotSession session = mSequencer.getShotSession(2);
		long iso = session.getValue();

		// Object events are needed in every mode for the saved-file count. Capture events are
		// needed only in mode 0, where onCaptureComplete ends takeShot's wait.
		host.connection.camera.setObjectListener(cameraId, handler, (ObjectListener) this);
		host.connection.camera.enableObjectEvents(true);
		if (mode == 0) {
			host.connection.camera.setCaptureListener(cameraId, handler, (CaptureListener) this);
			host.connection.camera.enableCaptureEvents(true);
		}
		
		// 0 = finished or cancelled, 1 = a shot failed
		int result = 0;
		boolean threw = false;
		try {
			host.connection.camera.setProperty(53510L, 0L);
			host.connection.camera.setProperty(53721L, 0L);
			host.connection.camera.setPropertyWithSize(53533L, 0L, 0);
			host.connection.camera.setPropertyWithSize(53727L, 0L, 0);

			// Example: 1430 gives 14 * 3600 + 30 * 60 = 52200 seconds after midnight.
			if (startTime > -1) {
				// startTime is given as HHMM
				int waitTime = ((startTime / 100) * 60 * 60) +
							   ((startTime % 100) * 60);

				while (true) {
					Date time = new Date();
					int secs = (time.getHours() * 60 * 60) +
							   (time.getMinutes() * 60) +
							   (time.getSeconds());

					// The run starts only within 30 seconds after the start time; otherwise it
					// rechecks every 256 ms unless stopped.
					if ((secs < waitTime) || (secs > (waitTime + 30))) {
						boolean stop;
						synchronized (context) {
							stop = cancelled || listener.isStopRequested();
						}
						if (!stop) {
							// A start time more than 30 seconds past waits for the next day: at
							// 52300 with waitTime 52200, remaining is -100 + 86400 = 86300.
							int remaining = waitTime - secs;
							if (remaining < 0) {
								remaining += 24 * 60 * 60;
							}
							showMessage("开始从: " + String.valueOf(startTime) + "\n\n剩余: "
									+ CaptureActivity.formatSeconds(remaining) + "\n\n等待中 ...");
							listener.showStartingInfo(startTime, remaining);
							SystemClock.sleep(256);
							continue;
						}
					}

					// A stop before any shot returns 0, which finishCapture treats as success.
					synchronized (context) {
						if (cancelled) {
							return 0;
						} else if (listener.isStopRequested()) {
							return 0;
						}
					}
					break;
				}
			}

			int idx = 0;
			int shotNumber = 1;
			while (idx < shotCount) {
				boolean keepFocus = false;
				boolean isLastFrame = (idx == shotCount - 1);
				// Time left after this shot at full intervals: 10 shots at 5000 ms give 45000 for
				// the first frame and 0 for the last.
				int timeLeft = Math.max(0, (shotCount - idx - 1) * intervalMs);
				String msg = "拍摄 " + String.valueOf(shotNumber) + " of " + String.valueOf(shotCount)
						+ " ...\n\n剩余: \n" + CaptureActivity.formatMillis(timeLeft) + "\n\n";
				
				if (rechargeDelay > 0 && !isLastFrame) {
					msg += "频闪充电: " + String.valueOf(rechargeDelay / 1000) + " 秒" + "\n\n";
				}
				
				showMessage(msg + "拍摄中 ...");
				listener.showCapturingInfo(shotNumber, shotCount, timeLeft / 1000,
					rechargeDelay / 1000);

				// The interval is measured from before the shot, so capture time counts toward it.
				long t0 = SystemClock.elapsedRealtime();

				// true keeps the focus: 0 keeps it on every shot and 1 on every shot but the first;
				// any other value autofocuses before every shot.
				switch (afMode) {
					case 0:
						keepFocus = true;
						break;
					case 1:
						keepFocus = (shotNumber != 1);
						break;
				}

				// A failed shot ends the run with result 1; shotsTaken then decides between
				// partial and failure.
				if (!takeShot(session, iso, keepFocus, isLastFrame)) {
					result = 1;
					break;
				}
				shotsTaken++;
				shotNumber++;

				synchronized (context) {
					if (cancelled) {
						break;
					} else if (listener.isStopRequested()) {
						break;
					}
				}

				if (idx < shotCount - 1) {
					long tn = SystemClock.elapsedRealtime();
					// Example: intervalMs 5000 and a 1200 ms shot leave 3800; waits of 100 ms or
					// less are not shown.
					long waitMs = intervalMs - (tn - t0);
					if (waitMs > 100) {
						showMessage(msg + "等待中 ... " + CaptureActivity.formatMillis((int) waitMs));
						listener.showWaitingInfo(shotNumber, shotCount, (int) waitMs / 1000,
							timeLeft / 1000, rechargeDelay / 1000);
					}

					long remainingMs = intervalMs - (SystemClock.elapsedRealtime() - t0);
					boolean stop = false;
					// Coarse wait: sleeps at most 100 ms or half the remainder while more than 32
					// ms are left, and about every 100 ms refreshes the countdown and checks for a
					// stop.
					while (remainingMs > 32 && !stop) {
						SystemClock.sleep(Math.min(100L, remainingMs / 2));
						if (SystemClock.elapsedRealtime() - tn > 100) {
							remainingMs = intervalMs - (SystemClock.elapsedRealtime() - t0);
							if (remainingMs > 100) {
								showMessage(msg + "等待中 ... " + CaptureActivity.formatMillis((int) remainingMs));
								listener.showWaitingInfo(shotNumber, shotCount, (int) remainingMs / 1000,
									timeLeft / 1000, rechargeDelay / 1000);
								synchronized (context) {
									if (cancelled) {
										stop = true;
									}
									if (listener.isStopRequested()) {
										stop = true;
									}
								}
							}
							tn = SystemClock.elapsedRealtime();
							continue;
						}
						remainingMs = intervalMs - (SystemClock.elapsedRealtime() - t0);
					}
					// Spins through the last few milliseconds so the next shot starts close to t0
					// + intervalMs.
					while (remainingMs > 0 && !stop) {
						// super-timing
						remainingMs = intervalMs - (SystemClock.elapsedRealtime() - t0);
					}
					if (stop) break;
				}
				idx++;
			}
		} catch (Throwable e) {
			threw = true;
			throw e;
		} finally {
			// Runs on normal end, early return and exception alike, so event registration is
			// always undone.
			if (mode == 0) {
				host.connection.camera.enableCaptureEvents(false);
				host.connection.camera.setCaptureListener(cameraId, handler, (CaptureListener) null);
			}
			host.connection.camera.enableObjectEvents(false);

			if (showProgress) {
				showMessage(threw ? "等待文件保存完毕..." : "等待文件保存完毕 ...");

				// Waits, with no timeout, until one distinct saved file per counted shot has been
				// reported. This happens only when progress is shown.
				while (savedFiles.size() < shotsTaken) {
					try { Thread.sleep(32); } catch (Exception ex) { }
				}
			}

			listener.showSavingMessage();

			host.connection.camera.setObjectListener(cameraId, handler, (ObjectListener) null);
		}

		return result;
	}

	@Override
	public void onProgress(int handle, long sizeComplete) {
	}
	
	@Override
	public void onObjectAdded(int handle, ObjectInfo info) {
		if ((info != null) && (info.filename != null)) {
			String filename = info.filename.toLowerCase();
			// Cutting at the first dot means IMG_1.JPG and img_1.raw both become img_1 and count
			// once.
			if (filename.indexOf(".") > -1) {
				filename = filename.substring(0, filename.indexOf("."));
			}
			if (savedFiles.indexOf(filename) == -1) {
				savedFiles.add(filename);
			}
			
			listener.showThumbnail(handle, info);
		}
	}

	@Override
	public void onCaptureComplete(int connectionId, boolean pending, boolean failed) {
		synchronized (lock) {
			// A pending completion keeps takeShot waiting; a failure ends the wait even if still
			// pending.
			captureDone = !pending || failed;
			captureFailed = failed;
		}
	}
	
	protected void finishCapture(Integer result) {
		listener.hideInteractive();
		wakeLock.release();
		if (showProgress) {
			progressDialog.dismiss();
		}
		// Result 0, which also covers a cancelled run, posts onSuccess. Otherwise onPartial runs
		// if any shot was taken, else onFailure.
		if (result.intValue() == 0) {
			if (onSuccess != null) {
				handler.post(onSuccess);
			}
		} else {
			if (shotsTaken > 0) {
				if (onPartial != null) {
					handler.post(onPartial);
				}
			} else {
				if (onFailure != null) {
					handler.post(onFailure);
				}
			}
		}
		// Both references are cleared; configure must set them again before this object is reused.
		context = null;
		handler = null;
		if (CameraUtils.debug) CameraUtils.log("GC_EXPLICIT TimeLapseCapture.java#1");
		System.gc();
	}

	protected void showMessage(String msg) {
		if (showProgress) {
			// Posted to the handler so the dialog text changes on that handler's thread, not the
			// worker thread.
			StatusRunnable sr = new StatusRunnable(this);
			sr.message = msg;
			handler.post(sr);
		}
	}

	public boolean configure(final int cameraId, final Handler handler, final Context context, final int startTime,
			final boolean showProgress, final int intervalMs, final int shotCount, final int mode,
			final int bulbMs, final int hdrMode, final int hdrCenter, final int hdrStep,
			final int hdrShots, final int afMode,
			final TimeLapseCallback listener,
			final Runnable onSuccess, final Runnable onPartial, final Runnable onFailure) {
		this.cameraId = cameraId;
		this.handler = handler;
		this.context = context;
		this.startTime = startTime;
		this.showProgress = showProgress;
		this.intervalMs = intervalMs;
		this.shotCount = shotCount;
		this.mode = mode;
		this.bulbMs = bulbMs;
		this.hdrMode = hdrMode;
		this.hdrCenter = hdrCenter;
		this.hdrStep = hdrStep;
		this.hdrShots = hdrShots;
		this.afMode = afMode;
		this.onSuccess = onSuccess;
		this.onPartial = onPartial;
		this.onFailure = onFailure;

		// Counters and flags are reset here, so a run never starts with the previous run's state.
		this.shotsTaken = 0;
		this.captureDone = false;
		this.captureFailed = false;
		this.cancelled = false;
		
		try {
			// The preference holds seconds: "5" gives 5000 ms. An unparsable value leaves the
			// previous delay in place.
			this.rechargeDelay = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("strobe_recharge", "0")) * 1000;
		} catch (Exception e) {
		}
		
		mSequencer = new BracketSequencer(host.connection);
		// A null listener keeps the current one, CaptureActivity.defaultTimeLapseListener at
		// first.
		if (listener != null) {
			this.listener = listener;
		}

		// Must come after every field is set, because onPreExecute and runCapture read them. Not
		// on the serial executor: an HDR shot runs its own task while this one waits for it.
		executeOnExecutor(THREAD_POOL_EXECUTOR, (Object[]) new Integer[0]);
		return true;
	}

	@Override
	protected Object doInBackground(final Object... params) {
		return runCapture((Integer[]) params);
	}

	@Override
	protected void onPostExecute(final Object result) {
		finishCapture((Integer) result);
	}

	@Override
	protected void onPreExecute() {
		// The cancel button and cancel listener both receive this task. When showProgress is true,
		// context must be a PTPActivity for showManagedDialog.
		if (showProgress) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("延时摄影拍摄");
			progressDialog.setMessage("拍摄中 ...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new CancelListener(this));
			progressDialog.setButton("取消", new CancelButtonListener(this));
			((PTPActivity) context).showManagedDialog(progressDialog);
			progressDialog.setCanceledOnTouchOutside(false);
		}
		// The wake lock keeps the device running through long intervals; finishCapture releases
		// it.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
					"延时摄影唤醒锁");
		wakeLock.acquire();
		listener.setup();
	}

}
