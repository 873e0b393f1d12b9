package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.BindingConnection;
import eu.chainfire.libdslr.CameraProperty;
import eu.chainfire.libdslr.PtpDevice;

/**
 * HDR/AEB brackets on the camera of host: which modes the camera allows now, the plan of a
 * bracket, and starting one (HdrCapture).
 */
class BracketSequencer {
	final BindingConnection host;

	BracketSequencer(BindingConnection host) {
		this.host = host;
	}

	/**
	 * The HDR modes the camera's AE mode (0xD105: 0 P, 1 Tv, 2 Av, 3 M, 4 Bulb) allows: 0 shutter
	 * in M/Tv, 1 aperture in M/Av, 2 ISO in M/Av/Tv with ISO not on auto, 3 bulb in Bulb, 4
	 * exposure compensation in P/Tv/Av. Empty without a camera.
	 */
	static int[] getModes(BindingConnection host) {
		PtpDevice camera = (host == null) ? null : host.camera;
		if (camera == null) {
			return new int[0];
		}
		CameraProperty ae = camera.getProperty(0xD105L);
		if (ae == null) {
			return new int[0];
		}
		long aeMode = ae.value;
		CameraProperty iso = camera.getProperty(0xD103L);
		int[] found = new int[5];
		int count = 0;
		if (((aeMode == 3) || (aeMode == 1)) && (camera.getProperty(0xD102L) != null)) {
			found[count++] = 0;
		}
		if (((aeMode == 3) || (aeMode == 2)) && (camera.getProperty(0xD101L) != null)) {
			found[count++] = 1;
		}
		if ((aeMode >= 1) && (aeMode <= 3) && (iso != null) && (iso.value != 0)) {
			found[count++] = 2;
		}
		if (aeMode == 4) {
			found[count++] = 3;
		}
		if ((aeMode <= 2) && (camera.getProperty(0xD104L) != null)) {
			found[count++] = 4;
		}
		int[] modes = new int[count];
		System.arraycopy(found, 0, modes, 0, count);
		return modes;
	}

	ShotSession getShotSession(int mode) {
		return new ShotSession(host, mode);
	}

	/**
	 * shots offsets evStep thirds apart, centered on evStart, lowest first: evStart 0, evStep 6,
	 * shots 3 gives -6, 0, 6. bulbMs (the bulb start time) is applied by the mode's ShotSession.
	 */
	ExposurePlan createPlan(int mode, int evStart, int evStep, int shots, int bulbMs) {
		int[] steps = new int[Math.max(1, shots)];
		for (int i = 0; i < steps.length; i++) {
			steps[i] = evStart + (i * evStep) - (((steps.length - 1) * evStep) / 2);
		}
		return new ExposurePlan(steps);
	}

	/** Thirds of EV as text: 0 "0", 4 "+1 1/3", -2 "-2/3". */
	String formatEv(int ev) {
		if (ev == 0) {
			return "0";
		}
		String text = (ev < 0) ? "-" : "+";
		int thirds = Math.abs(ev);
		if (thirds >= 3) {
			text += String.valueOf(thirds / 3);
			if ((thirds % 3) != 0) {
				text += " ";
			}
		}
		if ((thirds % 3) != 0) {
			text += String.valueOf(thirds % 3) + "/3";
		}
		return text;
	}

	boolean canStart(int mode) {
		for (int m : getModes(host)) {
			if (m == mode) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts an HdrCapture with these arguments. When the camera's mode does not allow it, nothing
	 * is shot, onFailure is posted (so a caller waiting for one of the runnables goes on) and
	 * false is returned.
	 */
	boolean startCapture(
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
		boolean started = new HdrCapture(this).startCapture(sessionId, handler, context, showProgress,
				mode, evStart, evStep, shots, bulbMs, stepMode, restoreFocus, delayMs, onSuccess,
				onSecondary, onFailure, skipLastWait);
		if ((!started) && (onFailure != null)) {
			handler.post(onFailure);
		}
		return started;
	}
}
