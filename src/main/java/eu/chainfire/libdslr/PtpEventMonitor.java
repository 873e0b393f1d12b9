/*
 * Runs one daemon thread that keeps calling readEvent and passes object-added, property-changed
 * and capture-complete events to the device. Other event codes are only logged when debugging. The
 * thread field is both the running thread and the stop signal.
 */
package eu.chainfire.libdslr;

import java.io.IOException;

/**
 * Reads the event channel of one connection on a thread and hands each event to its PtpDevice,
 * which delivers it to the listeners: 0x4002 ObjectAdded, 0x4006 DevicePropChanged,
 * 0x400D CaptureComplete.
 */
public class PtpEventMonitor implements Runnable {
    private final PtpConnection connection;
    private final PtpDevice device;
    /**
     * Null when stopped; run keeps going only while this still names its own thread.
     */
    private volatile Thread thread = null;

    public PtpEventMonitor(PtpConnection connection, PtpDevice device) throws Exception {
        if ((connection == null) || (device == null)) {
            throw new Exception("错误:没有设备连接!");
        }
        this.connection = connection;
        this.device = device;
    }

    /**
     * Does nothing while a thread is set, so repeated calls start only one thread.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "PtpEventMonitor");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Clears the field only; the thread exits once its current readEvent returns, within about
     * half a second when no event comes. A start in between makes the old thread see a different
     * thread and exit.
     */
    public synchronized void stop() {
        thread = null;
    }

    @Override
    public void run() {
        try {
            while (thread == Thread.currentThread()) {
                long[] event = connection.readEvent();
                // A timeout or a non-event packet gives null; looping rechecks the stop condition.
                if (event == null) {
                    continue;
                }
                if (CameraUtils.debug) {
                    CameraUtils.log(String.format("事件 %04x %08x", event[0], event[1]));
                }
                switch ((int) event[0]) {
                    case 0x4002: device.onObjectAdded(event[1]); break;
                    case 0x4006: device.onPropertyEvent(event[1]); break;
                    case 0x400D: device.onCaptureComplete(false); break;
                }
            }
        } catch (IOException e) {
            // A closed channel reports a disconnect only when this thread was neither stopped nor
            // replaced.
            if (thread == Thread.currentThread()) {
                device.onDisconnected();
            }
        }
    }
}
