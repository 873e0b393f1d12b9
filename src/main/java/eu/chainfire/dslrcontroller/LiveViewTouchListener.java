/*
 * Touch handler for the record button. On a press it starts or stops video recording, but only if
 * the controls are not locked, the view has a background, the activity can record video, and the
 * storage location is the camera.
 */
package eu.chainfire.dslrcontroller;

import android.view.MotionEvent;
import android.view.View;

import eu.chainfire.libdslr.StorageLocation;

/** Starts or stops video recording when the record button is pressed */
class LiveViewTouchListener implements View.OnTouchListener {
    final LiveViewActivity activity;
    LiveViewTouchListener(LiveViewActivity liveViewActivity) {
        this.activity = liveViewActivity;
    }
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!(this.activity.controlsLocked || view.getBackground() == null)) {
            // Only ACTION_DOWN acts, so one tap toggles once and is not toggled again on release.
            boolean pressed = motionEvent.getAction() == MotionEvent.ACTION_DOWN;
            if (this.activity.canRecordVideo() && pressed) {
                // With any storage other than the camera, the press only shows a message.
                if (this.activity.storageLocation != StorageLocation.CAMERA) {
                    this.activity.showMessage("如果存储位置没有设置为相机，则无法进行视频录制");
                } else if (this.activity.recording) {
                    this.activity.stopRecording();
                } else {
                    this.activity.startRecording();
                }
            }
        }
        // Returns true for every event, so all touches are consumed even when nothing happens.
        return true;
    }
}
