/*
 * Takes each live view frame from the camera, updates the activity's frame timing, state and focus
 * areas, and hands the frame data to a background decode task when the queue has room and a decode
 * slot is free. On the first frame it lazily sets up live view, a one-element decode queue, and
 * twice as many DecodeSlot objects as the queue holds. A frame that is not handed to a decode task
 * is released here, and every call ends with activity.onFrameProcessed.
 */
package eu.chainfire.dslrcontroller;

import android.os.SystemClock;

import eu.chainfire.libdslr.CameraUtils;
import eu.chainfire.libdslr.FrameArea;
import eu.chainfire.libdslr.LiveViewCallback;
import eu.chainfire.libdslr.LiveViewFrame;

import java.util.concurrent.ArrayBlockingQueue;

/** Receives live view frames and queues them for decoding */
class LiveViewFrameListener implements LiveViewCallback {
    final LiveViewActivity activity;
    LiveViewFrameListener(LiveViewActivity liveViewActivity) {
        this.activity = liveViewActivity;
    }
    @Override
    public void onFrame(int connectionId, LiveViewFrame frame) {
        // The null queue marks the first frame: live view is set up and the queue is created
        // before any slot is used, and this happens only once.
        if (this.activity.decodeQueue == null) {
            this.activity.initLiveView();
            // The mode check has no effect on the queue size
            if (this.activity.bindingConnection.camera.isManualMode()) {
            }
            this.activity.decodeQueue = new ArrayBlockingQueue(1);
        }
        if (this.activity.decodeSlots == null) {
            // size plus remainingCapacity is the queue's total capacity, which is 1, so 2 slots
            // are created.
            this.activity.decodeSlots = new DecodeSlot[((this.activity.decodeQueue.size() + this.activity.decodeQueue.remainingCapacity()) * 2)];
            for (int index = 0; index < this.activity.decodeSlots.length; index++) {
                this.activity.decodeSlots[index] = new DecodeSlot(this.activity);
            }
        }
        // lastFrameTime is 0 until the first frame, so the instant rate is logged from the second
        // frame on. For example, 50 ms between frames logs 20.00.
        if (this.activity.lastFrameTime > 0) {
            long elapsed = SystemClock.uptimeMillis() - this.activity.lastFrameTime;
            if (CameraUtils.debug) {
                CameraUtils.log(String.format("接收到图片 :: FPS == %.2f", Float.valueOf(1000.0f / elapsed)));
            }
        }
        if (CameraUtils.debug) {
            if (this.activity.frameTimes[0] > 0) {
                // Average rate over the window is frameTimes.length frames divided by the seconds
                // since the oldest stamp. With 10 stamps spanning 2000 ms it logs 5.00. It is
                // skipped while the oldest stamp is still 0.
                CameraUtils.log(String.format("接收到图片 :: AFPS == %.2f", Float.valueOf(((float) this.activity.frameTimes.length) / (((float) (SystemClock.elapsedRealtime() - this.activity.frameTimes[0])) / 1000.0f))), true);
            }
            // Shifts the window left by one, dropping the oldest stamp, and puts the newest time
            // in the last slot.
            for (int index = 0; index < this.activity.frameTimes.length - 1; index++) {
                this.activity.frameTimes[index] = this.activity.frameTimes[index + 1];
            }
            this.activity.frameTimes[this.activity.frameTimes.length - 1] = SystemClock.elapsedRealtime();
        }
        this.activity.lastFrameTime = SystemClock.uptimeMillis();
        this.activity.frameState = frame.state;
        try {
            if (frame.areas != null) {
                // The array is reallocated only when the area count changes. Otherwise it is
                // reused, and every entry gets a copy of this frame's area.
                if (this.activity.frameAreas == null || this.activity.frameAreas.length != frame.areas.length) {
                    this.activity.frameAreas = new FrameArea[frame.areas.length];
                }
                for (int index = 0; index < frame.areas.length; index++) {
                    this.activity.frameAreas[index] = new FrameArea(frame.areas[index]);
                }
            } else {
                this.activity.frameAreas = null;
            }
        } catch (Exception e) {
            frame.areas = null;
            this.activity.frameAreas = null;
        }
        boolean queued = false;
        // remainingCapacity is 0 while a task still occupies the one-element queue, so the new
        // frame is not queued.
        if (this.activity.decodeQueue.remainingCapacity() > 0) {
            DecodeTask decodeTask = new DecodeTask(this.activity);
            try {
                decodeTask.slot = null;
                int index = this.activity.nextSlot;
                // Scans every slot once, starting at nextSlot and wrapping around. With 2 slots
                // and nextSlot 1, indices 1 and 2 map to slots 1 and 0.
                while (index < this.activity.decodeSlots.length + this.activity.nextSlot) {
                    int slotIndex = index >= this.activity.decodeSlots.length ? index - this.activity.decodeSlots.length : index;
                    if (this.activity.decodeSlots[slotIndex].isFree()) {
                        decodeTask.slot = this.activity.decodeSlots[slotIndex];
                        decodeTask.slot.reset();
                        decodeTask.slot.data = frame.data;
                        decodeTask.slot.dataLength = frame.dataLength;
                        // The search for the next frame starts at the slot just taken.
                        this.activity.nextSlot = slotIndex;
                        break;
                    }
                    index++;
                }
                if (decodeTask.slot != null) {
                    this.activity.decodeQueue.put(decodeTask);
                    queued = true;
                    decodeTask.startTask(new LiveViewFrame[]{frame});
                }
            } catch (Exception e) {
                CameraUtils.logException(e);
            }
        }
        // A frame is released here when there was no queue room or no free slot, or when an error
        // occurred before it was queued. A queued frame is not released here.
        if (!queued) {
            frame.release();
        }
        // Called for every frame, whether it was queued or not.
        this.activity.onFrameProcessed();
    }
}
