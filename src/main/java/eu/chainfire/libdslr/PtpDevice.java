package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Wraps one PtpConnection. The constructor reads the device info once, and every support check
 * afterward uses that cached copy with no device round trip.
 */
public class PtpDevice {
    PtpConnection connection = null;
    private DeviceInfo deviceInfo = new DeviceInfo();
    private byte[] buffer = new byte[16384];

    /**
     * Throws when the connection has no device or the device info transaction fails, so every
     * constructed instance has its device info read.
     */
    public PtpDevice(PtpConnection connection) throws Exception {
        super();
        this.connection = connection;
        if (!this.connection.hasDevice()) {
            throw new Exception("错误:没有设备连接!");
        }
        if (!readDeviceInfo()) {
            throw new Exception("错误:无法获取设备信息");
        }
    }

    private boolean readDeviceInfo() {
        byte[] rawDeviceInfo = new byte[32768];
        // A negative result from transact is treated as failure. The reply is parsed field by
        // field in the order below, so reordering any read would misalign every later field.
        if (connection.transact(0x1001, -1, rawDeviceInfo, rawDeviceInfo.length) >= 0) {
            PtpDataReader reader = new PtpDataReader(rawDeviceInfo);
            deviceInfo.standardVersion = reader.readUInt16();
            deviceInfo.vendorExtensionId = reader.readUInt32();
            deviceInfo.vendorExtensionVersion = reader.readUInt16();
            deviceInfo.vendorExtensionDesc = reader.readString();
            deviceInfo.functionalMode = reader.readUInt16();
            deviceInfo.operationsSupported = reader.readUInt16Array();
            deviceInfo.eventsSupported = reader.readUInt16Array();
            deviceInfo.devicePropertiesSupported = reader.readUInt16Array();
            deviceInfo.captureFormats = reader.readUInt16Array();
            deviceInfo.imageFormats = reader.readUInt16Array();
            deviceInfo.manufacturer = reader.readString();
            deviceInfo.model = reader.readString();
            deviceInfo.deviceVersion = reader.readString();
            deviceInfo.serialNumber = reader.readString();
            // The lists are kept in ascending order. The lookup methods scan linearly and do not
            // depend on that order.
            Arrays.sort(deviceInfo.operationsSupported);
            Arrays.sort(deviceInfo.eventsSupported);
            Arrays.sort(deviceInfo.devicePropertiesSupported);
            Arrays.sort(deviceInfo.captureFormats);
            Arrays.sort(deviceInfo.imageFormats);
            if (CameraUtils.debug) {
                CameraUtils.log("--- DEVICE INFO ---");
                CameraUtils.log(String.format("StandardVersion: %04x", deviceInfo.standardVersion));
                CameraUtils.log(String.format("VendorExtensionID: %08x", deviceInfo.vendorExtensionId));
                CameraUtils.log(String.format("VendorExtensionVersion: %04x", deviceInfo.vendorExtensionVersion));
                CameraUtils.log(String.format("VendorExtensionDesc: %s", deviceInfo.vendorExtensionDesc));
                CameraUtils.log(String.format("FunctionalMode: %04x", deviceInfo.functionalMode));
                CameraUtils.log(String.format("OperationsSupported: %d", deviceInfo.operationsSupported.length));
                for (int i = 0; i < deviceInfo.operationsSupported.length; ++i) {
                    CameraUtils.log(String.format("操作 [%d] %04x", i, deviceInfo.operationsSupported[i]));
                }
                CameraUtils.log(String.format("EventsSupported: %d", deviceInfo.eventsSupported.length));
                for (int i = 0; i < deviceInfo.eventsSupported.length; ++i) {
                    CameraUtils.log(String.format("EVENTS [%d] %04x", i, deviceInfo.eventsSupported[i]));
                }
                CameraUtils.log(String.format("DevicePropertiesSupported: %d", deviceInfo.devicePropertiesSupported.length));
                for (int i = 0; i < deviceInfo.devicePropertiesSupported.length; ++i) {
                    CameraUtils.log(String.format("属性 [%d] %04x", i, deviceInfo.devicePropertiesSupported[i]));
                }
                CameraUtils.log(String.format("CaptureFormats: %d", deviceInfo.captureFormats.length));
                for (int i = 0; i < deviceInfo.captureFormats.length; ++i) {
                    CameraUtils.log(String.format("拍摄格式 [%d] %04x", i, deviceInfo.captureFormats[i]));
                }
                CameraUtils.log(String.format("ImageFormats: %d", deviceInfo.imageFormats.length));
                for (int i = 0; i < deviceInfo.imageFormats.length; ++i) {
                    CameraUtils.log(String.format("图像格式 [%d] %04x", i, deviceInfo.imageFormats[i]));
                }
                CameraUtils.log(String.format("制造商: %s", deviceInfo.manufacturer));
                CameraUtils.log(String.format("型号: %s", deviceInfo.model));
                CameraUtils.log(String.format("设备版本: %s", deviceInfo.deviceVersion));
                CameraUtils.log(String.format("序列号: %s", deviceInfo.serialNumber));
            }

        } else {
            return false;
        }
        return true;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public boolean supportsOperation(int operation) {
        boolean result = false;
        for (int op : deviceInfo.operationsSupported) {
            if (op == operation) {
                result = true;
                break;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    public boolean downloadObject(long handle, long size, String remotePath, String targetPath, Bitmap[] imageOut) {
        try {
            connection.beginTransfer(remotePath);

            OutputStream out = null;
            boolean success = false;
            // Truncates any existing target file and writes through a 64 KiB buffer.
            out = new BufferedOutputStream(new FileOutputStream(targetPath, false), 65536);
            // The in-memory path needs operation 0x9107, a one-slot imageOut, and a successful
            // allocation of the whole object size. Otherwise the code falls through to the
            // streaming path below.
            if (supportsOperation(0x9107) && imageOut != null && imageOut.length == 1) {
                imageOut[0] = null;
                byte[] static_buffer = null;
                try {
                    static_buffer = new byte[(int) size]; // may throw OutOfMemoryError
                } catch (OutOfMemoryError e) {
                }
                if (static_buffer != null) {
                    TransferResult result = new PtpObjectTransfer(this, out).transfer(static_buffer, new Long[]{handle, size});
                    try {
                        if (NativeJPEG.loaded) {
                            InputStream imgIn = result.getInputStream();
                            imgIn.mark(0);
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // This first pass reads only the dimensions, so the bitmap can be
                            // allocated at full size before the native decode.
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(imgIn, null, o);
                            try {
                                imgIn.reset();
                            } catch (Exception ee) {
                            }
                            Bitmap bm = Bitmap.createBitmap(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888);
                            // A result of 1 means the decode succeeded. Otherwise the bitmap is
                            // recycled and imageOut[0] stays null.
                            if (NativeJPEG.decodeJPEGStream(bm, imgIn, buffer) == 1) {
                                imageOut[0] = bm;
                            } else {
                                bm.recycle();
                            }
                        } else {
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            o.inScaled = false;
                            o.inDither = true;
                            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            if (Build.VERSION.SDK_INT >= 10) {
                                o.inPreferQualityOverSpeed = true;
                            }
                            o.inSampleSize = 1;
                            imageOut[0] = BitmapFactory.decodeStream(result.getInputStream(), null, o);
                        }
                    } catch (Exception ee) {
                    }
                    // The return value depends only on the transfer; a failed decode just leaves
                    // imageOut[0] null. A failed transfer deletes the partial file.
                    if ((Boolean) result.isSuccessful()) {
                        out.close();
                        return true;
                    } else {
                        out.close();
                        new File(targetPath).delete();
                        return false;
                    }
                }
            }

            if (supportsOperation(0x9107)) {
                int objectOffset = 0;
                success = true;

                // Exclusive mode is held for the whole chunk loop. It is released afterward, and
                // also by the outer catch.
                this.connection.setExclusive(true);
                // If size is 0 or less, no chunk is requested and success stays true, so an empty
                // file is kept.
                int imageLength = (int) size;
                while (imageLength > 0) {
                    // Chunks are at most 512 KiB. For example, a 1,300,000-byte object is read as
                    // 524,288, 524,288 and 251,424 bytes at offsets 0, 524,288 and 1,048,576.
                    int chunk = Math.min(512 * 1024, imageLength);
                    if (this.connection.transact(0x9107, new long[]{handle, objectOffset, chunk, 0}, null, objectOffset, chunk, (int) size, null, 0, true, true, out) >= 0) {
                        success = true;
                    } else {
                        success = false;
                    }
                    imageLength -= chunk;
                    objectOffset += chunk;
                    // The first failed chunk ends the loop, and the partial file is then deleted.
                    if (!success)
                        break;
                }
                this.connection.setExclusive(false);
            } else {
                this.connection.setExclusive(true);
                if (this.connection.transact(0x1009, new long[]{handle}, null, 0, (int) size, 0, null, 0, true, true, out) >= 0) {
                    success = true;
                }
                this.connection.setExclusive(false);
            }

            if (success == true) {
                out.close();
                return true;
            } else {
                out.close();
                new File(targetPath).delete();
                return false;
            }

        } catch (Exception ee) {
            // Any exception releases exclusive mode and reports failure.
            this.connection.setExclusive(false);
        }

        return false;
    }

    public byte[] readObject(long handle, long size) {
        byte[] received;
        // Size 0 means the size is unknown. The object is read into a 100 KiB buffer and trimmed
        // to the bytes received. A positive size returns the full-size array untrimmed.
        if (size == 0) {
            received = new byte[100 * 1024];
        } else {
            received = new byte[(int) size];
        }
        // Returns null when transact reports a negative count.
        int totalRead = connection.transact(0x100A, new long[]{handle}, received, received.length, null, 0);
        if (totalRead >= 0) {
            if (size <= 0) {
                // resize received based on totalRead
                byte[] tmp = new byte[totalRead];
                System.arraycopy(received, 0, tmp, 0, totalRead);
                received = tmp;
            }
            return received;
        }
        return null;
    }

    public byte[] getThumbnail(ObjectInfo object) {
        if (object != null) {
            return readObject(object.handle, object.thumbSize);
        }
        return null;
    }

    public long[] getObjectHandles(long storageId) {
        // Uses a 4 MiB reply buffer. A failed call yields an empty array rather than null.
        byte[] received = new byte[4096 * 1024];
        if (connection.transact(0x1007, storageId, received, received.length) < 0) {
            return new long[0];
        } else {
            return new PtpDataReader(received).readUInt32Array();
        }
    }

    public ObjectInfo getObjectInfo(long handle) {
        byte[] received = new byte[32768];
        if (connection.transact(0x1008, handle, received, received.length) < 0) {
            return null;
        } else {
            // Parsing the reply is left to ObjectInfo, which is tagged with the connection id and
            // device serial.
            return new ObjectInfo(this, connection.getId(), deviceInfo.serialNumber, handle, received);
        }
    }

    public boolean openSession() {
        // Only a result of exactly 0 counts as success here, unlike the >= 0 checks elsewhere.
        return (connection.transact(0x1002, connection.getSessionId()) == 0);
    }

    public boolean supportsDeviceProperty(int devicePropertyCode) {
        boolean result = false;
        for (int dp : deviceInfo.devicePropertiesSupported) {
            if (dp == devicePropertyCode) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isConnected() {
        // Always true; it does not query the connection.
        return true;
    }

    public byte[] getObject(long handle) {
        // Size 0 selects the trimmed 100 KiB read in readObject.
        return readObject(handle, 0);
    }

    public boolean deleteObject(long objectHandle) {
        return (connection.transact(0x100B, objectHandle) >= 0);
    }

    public long[] getAllObjectHandles() {
        byte[] received = new byte[32768];
        if (connection.transact(0x1004, -1, received, received.length) < 0) {
            return new long[0];
        } else {
            return new PtpDataReader(received).readUInt32Array();
        }
    }

    /**
     * Returns null if the monitor constructor throws, after logging the exception.
     */
    public PtpEventMonitor createEventMonitor() {
        PtpEventMonitor result = null;
        try {
            result = new PtpEventMonitor(connection, this);
        } catch (Exception e) {
            CameraUtils.logException(e);
        }

        return result;
    }
}
