package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.libdslr.BulbMode;

/**
 * Installed by a long press on the aperture button, which turned the depth-of-field preview on
 * (53682 = 1) with an LCD mode: releasing the button turns the preview and the LCD mode off again
 * and removes this listener.
 */
class BulbTouchListener implements View.OnTouchListener {
    final LiveViewLongClickListener parent;

    BulbTouchListener(LiveViewLongClickListener liveViewLongClickListener) {
        this.parent = liveViewLongClickListener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getAction();
        if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            view.setOnTouchListener(null);
            parent.activity.bindingConnection.camera.setProperty(53682L, 0L);
            parent.activity.bindingConnection.camera.setBulbMode(BulbMode.关);
        }
        // The touch goes on to the button, so its click and long press still work.
        return false;
    }
}
