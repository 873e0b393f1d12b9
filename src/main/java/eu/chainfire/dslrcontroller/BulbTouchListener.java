package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

/**
 * Installed by a long press on the aperture button, which turned the depth-of-field preview on
 * (53682 = 1) with an LCD mode: releasing the button turns the preview off, puts back the value
 * 53680 had before the long press and removes this listener.
 */
class BulbTouchListener implements View.OnTouchListener {
    final LiveViewLongClickListener parent;
    /** 53680 before the long press: made before the long press writes its LCD mode. */
    final long savedValue;

    BulbTouchListener(LiveViewLongClickListener liveViewLongClickListener) {
        this.parent = liveViewLongClickListener;
        this.savedValue = parent.activity.bindingConnection.camera.getProperty(53680L).value;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            view.setOnTouchListener(null);
            parent.activity.bindingConnection.camera.setProperty(53682L, 0L);
            parent.activity.bindingConnection.camera.setProperty(53680L, savedValue);
        }
        // The touch goes on to the button, so its click and long press still work.
        return false;
    }
}
