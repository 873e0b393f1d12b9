/*
 * Wraps one connection so that a focus bracket can be started from it. Each start builds a new
 * FocusBracketCapture and hands it this session and every argument unchanged, then returns that
 * capture's own result.
 */
package eu.chainfire.dslrcontroller;

import android.content.Context;
import android.os.Handler;

import eu.chainfire.libdslr.BindingConnection;

/**
 * Starts a focus bracket on the camera of host.
 */
class CameraSession {
	final BindingConnection host;

	CameraSession(BindingConnection host) {
		this.host = host;
	}

	public boolean start(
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
		// Nothing here checks the camera's mode or posts onFailure on a false result; that is left
		// to FocusBracketCapture.
		return new FocusBracketCapture(this).startCapture(sessionId, handler, context, showProgress,
				focusDirection, focusSteps, focusStepSize, shots, mode, hdrMode, hdrCenter, hdrStep,
				hdrShots, focusDelay, onSuccess, onSecondary, onFailure);
	}
}
