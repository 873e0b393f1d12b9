/*
 * Drives one PTP camera over a PtpConnection. The constructor requires an attached device and
 * reads its DeviceInfo, whose code lists then gate supportsOperation and supportsDeviceProperty.
 * Every operation goes through connection.transact, where a negative result means failure. Device
 * properties are cached in a map that is filled on first read and refreshed by property events.
 * The package-private on* methods turn camera events into listener calls, each posted to its
 * handler or run inline when the handler is null. The Context from setContext, read through
 * default shared preferences, picks the phone folder for downloads and decides automatic copies
 * and gallery updates.
 */
package eu.chainfire.libdslr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class PtpDevice {
    /**
     * The connection every PTP transaction of this device goes through.
     */
    PtpConnection connection = null;
    private DeviceInfo deviceInfo = new DeviceInfo();
    /**
     * Scratch buffer handed to NativeJPEG.decodeJPEGStream when a downloaded image is decoded.
     */
    private byte[] buffer = new byte[16384];
    // 0xD1B0 values of the BulbMode constants, in their declaration order
    private static final int[] BULB_MODE_VALUES = { 0, 6, 2, 8, 4, 1, 3, 9, 5, 7 };
    /**
     * Property cache keyed by property code; every access synchronizes on the map itself.
     */
    private final HashMap<Long, CameraProperty> properties = new HashMap<Long, CameraProperty>();
    private Context context = null;
    /**
     * Connection ids passed back to the capture, object and property listeners, set along with
     * each listener rather than taken from connection.getId().
     */
    private int captureConnectionId, objectConnectionId, propertyConnectionId;
    private Handler captureHandler, objectHandler, objectDataHandler, propertyHandler, eventHandler;
    /**
     * Listeners are volatile, and each on* method copies one into a local before its null check,
     * so a setter or pauseUpdates running meanwhile cannot null it between check and use.
     */
    private volatile CaptureListener captureListener = null;
    private volatile ObjectListener objectListener = null;
    private volatile ObjectDataListener objectDataListener = null;
    private volatile DevicePropertyListener propertyListener = null;
    private volatile PTPEventListener eventListener = null;
    /**
     * Gates for capture and object events; each listener setter opens its gate again.
     */
    private volatile boolean captureEvents = true;
    private volatile boolean objectEvents = true;
    volatile boolean capturing = false;
    /**
     * While true, successful focus drives add their steps to focusOffset.
     */
    private boolean restoreFocus = false;
    private int focusOffset = 0;

    /**
     * Both checks throw, so a constructed device always has an attached device and a parsed
     * DeviceInfo.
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
        // GetDeviceInfo (0x1001) into a 32 KB buffer; a negative result makes readDeviceInfo
        // return false.
        if (connection.transact(0x1001, -1, rawDeviceInfo, rawDeviceInfo.length) >= 0) {
            // The reader walks the dataset fields in their fixed order; reading one out of order
            // would shift every field after it.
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
            // The code lists are sorted ascending; the lookups below scan linearly, so the order
            // does not change their results.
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

    /**
     * Linear scan of the operation codes the camera reported; false when the code is absent.
     */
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

    /**
     * Streams an object to targetPath and returns true when the whole object was written; on
     * failure the partial file is deleted. With 0x9107 and a one-slot imageOut, the object is also
     * held in memory and decoded into imageOut[0]; otherwise it goes out in 0x9107 chunks, or as
     * one 0x1009 transfer when 0x9107 is missing.
     */
    @SuppressLint("NewApi")
    public boolean downloadObject(long handle, long size, String remotePath, String targetPath, Bitmap[] imageOut) {
        OutputStream out = null;
        try {
            // The transfer is started with remotePath before the target file is opened.
            connection.beginTransfer(remotePath);

            boolean success = false;
            // append false truncates any existing file at targetPath; the stream buffers 64 KB.
            out = new BufferedOutputStream(new FileOutputStream(targetPath, false), 65536);
            if (supportsOperation(0x9107) && imageOut != null && imageOut.length == 1) {
                imageOut[0] = null;
                byte[] objectBuffer = null;
                // If the whole-object buffer cannot be allocated, objectBuffer stays null and the
                // download falls through to the chunked path, which writes to the same still-empty
                // stream.
                try {
                    objectBuffer = new byte[(int) size]; // may throw OutOfMemoryError
                } catch (OutOfMemoryError e) {
                }
                if (objectBuffer != null) {
                    // The transfer writes the object to out while filling objectBuffer, and its
                    // result is later read back as an image stream.
                    TransferResult result = new PtpObjectTransfer(this, out).transfer(objectBuffer, new Long[]{handle, size});
                    try {
                        if (NativeJPEG.loaded) {
                            InputStream imgIn = result.getInputStream();
                            // The mark lets the stream be rewound after the bounds-only pass; if
                            // reset fails, the error is ignored and decoding continues from
                            // wherever the stream stands.
                            imgIn.mark(0);
                            BitmapFactory.Options o = new BitmapFactory.Options();
                            // The first pass reads only width and height, which size the ARGB_8888
                            // bitmap the native decoder fills.
                            o.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(imgIn, null, o);
                            try {
                                imgIn.reset();
                            } catch (Exception ee) {
                            }
                            Bitmap bm = Bitmap.createBitmap(o.outWidth, o.outHeight, Bitmap.Config.ARGB_8888);
                            // The native decoder returns 1 on success; on any other result the
                            // bitmap is recycled and imageOut[0] stays null.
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
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                                o.inPreferQualityOverSpeed = true;
                            }
                            o.inSampleSize = 1;
                            imageOut[0] = BitmapFactory.decodeStream(result.getInputStream(), null, o);
                        }
                    } catch (Exception ee) {
                    }
                    // The file is kept only when the transfer itself succeeded.
                    if (result.isSuccessful()) {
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
                // Starting true makes a zero-size object, which never enters the loop, count as
                // downloaded.
                success = true;

                // Exclusive mode covers the whole chunk loop and is released after it.
                this.connection.setExclusive(true);
                // Example with size 1,300,000: chunks of 524,288, 524,288 and 251,424 bytes at
                // offsets 0, 524,288 and 1,048,576. The size is cast to int.
                int remaining = (int) size;
                while (remaining > 0) {
                    int chunk = Math.min(512 * 1024, remaining);
                    // Parameters are handle, byte offset, chunk length and 0; the bytes go
                    // straight to out.
                    if (this.connection.transact(0x9107, new long[]{handle, objectOffset, chunk, 0}, null, objectOffset, chunk, (int) size, null, 0, true, true, out) >= 0) {
                        success = true;
                    } else {
                        success = false;
                    }
                    remaining -= chunk;
                    objectOffset += chunk;
                    // The first failed chunk stops the loop, and the file is then deleted below.
                    if (!success)
                        break;
                }
                this.connection.setExclusive(false);
            } else {
                this.connection.setExclusive(true);
                // GetObject (0x1009) sends the whole object in one transaction; a negative result
                // leaves success false.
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
            // Any exception releases exclusive mode, deletes the partial file and reports failure.
            this.connection.setExclusive(false);
            if (out != null) {
                try { out.close(); } catch (Exception e) { }
                new File(targetPath).delete();
            }
        }

        return false;
    }

    public byte[] readObject(long handle, long size) {
        byte[] received;
        // Size 0 means unknown: a 100 KB buffer is used and trimmed afterwards to the bytes read.
        if (size == 0) {
            received = new byte[100 * 1024];
        } else {
            received = new byte[(int) size];
        }
        // GetObject (0x100A); a negative result gives null.
        int totalRead = connection.transact(0x100A, new long[]{handle}, received, received.length, null, 0);
        if (totalRead >= 0) {
            // With a known size the array is returned at that size, even if fewer bytes arrived.
            // Example: size 0 with 3,000 bytes read gives a 3,000-byte array.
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
            // A thumbSize of 0 takes readObject's 100 KB unknown-size path; a null object gives
            // null.
            return readObject(object.handle, object.thumbSize);
        }
        return null;
    }

    public long[] getObjectHandles(long storageId) {
        // 4 MB receive buffer; a failed transaction gives an empty array, the same as a storage
        // with no objects.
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
            // The ObjectInfo is parsed from the received bytes, tagged with the connection id and
            // the camera serial number.
            return new ObjectInfo(this, connection.getId(), deviceInfo.serialNumber, handle, received);
        }
    }

    public boolean openSession() {
        // Succeeds only on a result of exactly 0, while the other calls here accept any
        // non-negative result.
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
        // Returns true without querying the connection.
        return true;
    }

    public byte[] getObject(long handle) {
        // Size 0 takes readObject's unknown-size path, so the result holds at most 100 KB.
        return readObject(handle, 0);
    }

    public boolean deleteObject(long objectHandle) {
        return (connection.transact(0x100B, objectHandle) >= 0);
    }

    public long[] getStorageIds() {
        byte[] received = new byte[32768];
        // Same call form as GetDeviceInfo; a failure gives an empty array, like a camera with no
        // storage.
        if (connection.transact(0x1004, -1, received, received.length) < 0) {
            return new long[0];
        } else {
            return new PtpDataReader(received).readUInt32Array();
        }
    }

    public PtpEventMonitor createEventMonitor() {
        PtpEventMonitor result = null;
        try {
            // A constructor failure is logged and gives null.
            result = new PtpEventMonitor(connection, this);
        } catch (Exception e) {
            CameraUtils.logException(e);
        }

        return result;
    }

    /** The app context, for the phone folders and the gallery. */
    public void setContext(Context context) {
        // Keeps the application context rather than the one passed in; until this is called, the
        // storage, gallery and auto-copy code sees a null context.
        this.context = context.getApplicationContext();
    }

    /**
     * InitiateCapture, after delayMs on a thread when delayMs > 0. keepFocus true keeps the focus as
     * it is; false has the camera autofocus first (vendor op 0x9206).
     */
    public boolean capture(final boolean keepFocus, final int delayMs) {
        // With a delay, the capture runs later on a new thread and this returns true at once, so
        // its real result is not reported to the caller.
        if (delayMs > 0) {
            new Thread(() -> {
                sleep(delayMs);
                capture(keepFocus, 0);
            }).start();
            return true;
        }
        if (!keepFocus) {
            // The autofocus result is ignored; the capture is sent either way.
            connection.transact(0x9206, new long[0], null, 0, null, 0);
        }
        // InitiateCapture with storage id 0 and format 0.
        return captureOperation(0x100E, new long[] { 0, 0 });
    }

    /** A timed bulb exposure: BulbStart now, BulbEnd after ms (on a thread). */
    public boolean captureBulb(final int ms) {
        // If BulbStart is refused, no thread is started to end it.
        if (!beginBulb()) {
            return false;
        }
        new Thread(() -> {
            sleep(ms);
            // The BulbEnd result is reported through the listeners by captureOperation, not back
            // to the caller.
            endBulb();
        }).start();
        return true;
    }

    /** BulbStart: the shutter stays open until endBulb. */
    public boolean beginBulb() {
        return captureOperation(0x9203, new long[0]);
    }

    /** BulbEnd: the shutter closes and the image is made. */
    public boolean endBulb() {
        return captureOperation(0x9204, new long[0]);
    }

    /** A refused capture operation completes the capture as failed. */
    private boolean captureOperation(int operation, long[] params) {
        // A negative result -n is reported to the event listener as response code n; a
        // non-negative one as RESPONSE_OK.
        int result = connection.transact(operation, params, null, 0, null, 0);
        final PTPEventListener listener = eventListener;
        if (listener != null) {
            final CommandResult commandResult = new CommandResult(operation, (result < 0) ? -result : PtpConnection.RESPONSE_OK);
            post(eventHandler, () -> listener.onResultReceived(connection.getId(), commandResult));
        }
        // A refused operation also tells the capture listener that the capture failed.
        if (result < 0) {
            onCaptureComplete(true);
        }
        return result >= 0;
    }

    public boolean setProperty(long code, long value) {
        return setPropertyWithSize(code, value, 0);
    }

    /** SetDevicePropValue with a value of size bytes; 0 is the size of the property's datatype. */
    public boolean setPropertyWithSize(long code, long value, int size) {
        // May read the property from the camera (0x1014) if it is not cached yet.
        CameraProperty property = getProperty(code);
        if (size <= 0) {
            // Unknown properties are sent as 4 bytes.
            size = (property != null) ? PtpDataReader.sizeOf(property.dataType) : 4;
        }
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Little-endian: value 0x0102 with size 2 gives the bytes 0x02, 0x01; bits above 8 ×
            // size are dropped.
            data[i] = (byte) (value >> (8 * i));
        }
        boolean ok = connection.transact(0x1016, new long[] { code }, null, 0, data, size) >= 0;
        // The cache is updated only after the camera accepts the value.
        if (ok && (property != null)) {
            property.setValue(value);
        }
        return ok;
    }

    /** The cached property, read from the camera the first time; null if unsupported. */
    public CameraProperty getProperty(long code) {
        // The map lock covers just the lookup, so findProperty's transaction runs without holding
        // it; two threads may both read the camera, and findProperty merges their results.
        synchronized (properties) {
            CameraProperty property = properties.get(code);
            if (property != null) {
                return property;
            }
        }
        return findProperty(code);
    }

    /** Reads the property from the camera into the cache; null when the camera lacks it. */
    public CameraProperty findProperty(long code) {
        // Unsupported codes give null without any camera traffic; the code is cast to int for the
        // lookup.
        if (!supportsDeviceProperty((int) code)) {
            return null;
        }
        byte[] received = new byte[65536];
        // GetDevicePropDesc (0x1014) into a 64 KB buffer.
        if (connection.transact(0x1014, code, received, received.length) < 0) {
            return null;
        }
        try {
            CameraProperty fresh = new CameraProperty(received);
            synchronized (properties) {
                CameraProperty cached = properties.get(code);
                if (cached == null) {
                    properties.put(code, fresh);
                    return fresh;
                }
                // An existing entry is updated in place, so code holding that object sees the new
                // values and value.
                cached.values = fresh.values;
                cached.setValue(fresh.value);
                return cached;
            }
        } catch (Exception e) {
            CameraUtils.logException(e);
            return null;
        }
    }

    /**
     * Adds the JPEGs in the local storage folder to the phone's gallery, or removes them from it,
     * on a thread; with showProgress the callback hears 0..total on the handler.
     */
    public void updateGallery(final boolean adding, final boolean showProgress, final Handler handler, final ProgressCallback callback) {
        final File folder = getLocalFolder();
        // With no folder, as when no context is set, nothing happens and the callback is never
        // called.
        if (folder == null) {
            return;
        }
        new Thread(() -> {
            ArrayList<File> images = new ArrayList<File>();
            File[] files = folder.listFiles();
            // A null listFiles result, as for an unreadable folder, is treated as no images.
            for (int i = 0; (files != null) && (i < files.length); i++) {
                String name = files[i].getName().toLowerCase(Locale.US);
                if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
                    images.add(files[i]);
                }
            }
            final int total = images.size();
            // The loop runs total + 1 times: step 0 reports progress before any work, and step i
            // reports after image i − 1. With 3 images the callback hears 0, 1, 2 and 3.
            for (int i = 0; i <= total; i++) {
                if (i > 0) {
                    String path = images.get(i - 1).getAbsolutePath();
                    if (adding) {
                        MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
                    } else {
                        // Removal deletes the media store rows whose file path equals this image's
                        // path.
                        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[] { path });
                    }
                }
                final int progress = i;
                // An empty folder produces no progress callbacks at all.
                if (showProgress && (callback != null) && (total > 0)) {
                    post(handler, () -> callback.onProgress(progress, total));
                }
            }
        }).start();
    }

    /** The phone folders the user may pick for downloaded images. */
    public StorageLocation[] getStorageLocations() {
        ArrayList<StorageLocation> locations = new ArrayList<StorageLocation>();
        // Without a context, or while external storage is unavailable, no locations are offered
        // and the array is empty.
        File app = (context == null) ? null : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (app != null) {
            locations.add(new StorageLocation("app", "应用图片目录", app.getPath()));
            // A DSLR folder inside the public Pictures folder.
            File dslr = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DSLR");
            locations.add(new StorageLocation("pictures", "图片/DSLR", dslr.getPath()));
        }
        return locations.toArray(new StorageLocation[0]);
    }

    public StorageLocation getStorageLocation(String id) {
        for (StorageLocation location : getStorageLocations()) {
            // A null or unknown id matches no location and gives null.
            if (location.getId().equals(id)) {
                return location;
            }
        }
        return null;
    }

    /** The folder of preference storage_location_local, else the app's pictures folder. */
    private File getLocalFolder() {
        if (context == null) {
            return null;
        }
        // An unset or unknown preference falls back to the first location, the app's pictures
        // folder.
        StorageLocation location = getStorageLocation(PreferenceManager.getDefaultSharedPreferences(context).getString("storage_location_local", null));
        StorageLocation[] locations = getStorageLocations();
        if ((location == null) && (locations.length > 0)) {
            location = locations[0];
        }
        return (location == null) ? null : new File(location.getPath());
    }

    /** Downloads the object into the local storage folder under its own name (and the gallery). */
    public boolean transferObject(ObjectInfo info) {
        File folder = getLocalFolder();
        // Fails when there is no info or folder, or the folder is missing and cannot be created.
        if ((info == null) || (folder == null) || (!folder.isDirectory() && !folder.mkdirs())) {
            return false;
        }
        // The camera's filename is used as is; an existing file with that name is overwritten.
        String target = new File(folder, info.filename).getPath();
        // With no imageOut the download skips the in-memory decode and takes the chunked or 0x1009
        // path.
        boolean ok = downloadObject(info.handle, info.size, info.filename, target, null);
        // The gallery preference defaults to "enabled"; context is non-null here because a folder
        // was found.
        if (ok && "enabled".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("gallery", "enabled"))) {
            MediaScannerConnection.scanFile(context, new String[] { target }, null, null);
        }
        return ok;
    }

    /** Drives the focus by steps; negative is nearer. */
    public boolean driveFocus(int steps) {
        // Steps are sent as an unsigned 32-bit value, so -5 becomes 0xFFFFFFFB. The offset counts
        // only successful drives while restoring is on.
        boolean ok = connection.transact(0x9202, steps & 0xFFFFFFFFL) >= 0;
        if (ok && restoreFocus) {
            focusOffset += steps;
        }
        return ok;
    }

    public boolean stopFocusDrive() {
        // A drive of 0 steps stops the motor.
        return connection.transact(0x9202, 0) >= 0;
    }

    /** Ends the user's manual focus: the drive stops, and its position is kept. */
    public boolean stopManualFocus() {
        // Clearing the offset first means a later restore does not undo the user's manual focus.
        focusOffset = 0;
        return stopFocusDrive();
    }

    /** While on, focus drives are counted; turning it off drives the focus back. */
    public void setRestoreFocus(boolean restore) {
        // Example: with restoring on, drives of +10 and -3 leave an offset of 7, and turning it
        // off drives -7. Restoring is switched off before that drive so the drive back is not
        // counted itself.
        if (!restore && restoreFocus && (focusOffset != 0)) {
            restoreFocus = false;
            driveFocus(-focusOffset);
        }
        restoreFocus = restore;
        // Turning restoring on, or off again, always starts the count from zero.
        focusOffset = 0;
    }

    public boolean setBulbMode(BulbMode mode) {
        // The mode's ordinal indexes the table; the second constant (ordinal 1) sends 6.
        return setProperty(0xD1B0L, BULB_MODE_VALUES[mode.ordinal()]);
    }

    /** Moves the AF point to (x, y) of the live view image: vendor op 0x9205. */
    public boolean moveFocusPoint(int x, int y) {
        return supportsOperation(0x9205) && (connection.transact(0x9205, new long[] { x, y }, null, 0, null, 0) >= 0);
    }

    /** Runs the camera's action (0xD1DC = 1). */
    public boolean executeAction() {
        return setProperty(0xD1DCL, 1L);
    }

    /** Sets the camera's clock (0x5011, a PTP string "YYYYMMDDThhmmss"). */
    public boolean setDateTime(Date date) {
        // A PTP string is a length byte counting characters with the terminator, then UTF-16LE
        // characters. The 15-character text plus its terminator gives a length byte of 16 and 32
        // character bytes, 33 bytes in all.
        String text = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).format(date) + "\0";
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] data = new byte[chars.length + 1];
        data[0] = (byte) text.length();
        System.arraycopy(chars, 0, data, 1, chars.length);
        return connection.transact(0x1016, new long[] { 0x5011 }, null, 0, data, data.length) >= 0;
    }

    /** While capturing, live view fetches no frames. */
    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

    public void pauseUpdates() {
        // Drops only the general event listener; the capture, object and property listeners keep
        // receiving events.
        eventListener = null;
    }

    /** The events of this camera go to listener, on handler. */
    public void resumeUpdates(Handler handler, PTPEventListener listener) {
        eventHandler = handler;
        eventListener = listener;
    }

    /** True when the camera is in a mode the app sets the exposure of: M or bulb (0xD105). */
    public boolean isManualMode() {
        CameraProperty mode = getProperty(0xD105L);
        // Any mode value of 3 or above counts; an unreadable property counts as not manual.
        return (mode != null) && (mode.value >= 3);
    }

    public boolean isWifiDirect() {
        return connection.isWifiDirect();
    }

    public boolean supportsLiveViewResolution() {
        return supportsDeviceProperty(0xD1B3);
    }

    /** Gates the capture events of the listener set now; setting a listener opens the gate again. */
    public void enableCaptureEvents(boolean enable) {
        // The gate is read when each event arrives, so events already posted are still delivered.
        captureEvents = enable;
    }

    /** Gates the object events of the object listener set now; setting one opens the gate again. */
    public void enableObjectEvents(boolean enable) {
        objectEvents = enable;
    }

    public void setCaptureListener(int connectionId, Handler handler, CaptureListener listener) {
        captureEvents = true;
        captureConnectionId = connectionId;
        captureHandler = handler;
        captureListener = listener;
    }

    /** The listener also hears the bytes done of downloads. */
    public void setObjectListener(int connectionId, Handler handler, ObjectListener listener) {
        objectEvents = true;
        objectConnectionId = connectionId;
        objectHandler = handler;
        objectListener = listener;
        // Progress is posted on the same handler as the object events.
        connection.setProgressListener(handler, listener);
    }

    public void setObjectDataListener(Handler handler, ObjectDataListener listener) {
        objectDataHandler = handler;
        objectDataListener = listener;
    }

    public void setPropertyListener(int connectionId, Handler handler, DevicePropertyListener listener) {
        propertyConnectionId = connectionId;
        propertyHandler = handler;
        propertyListener = listener;
    }

    private static void sleep(long ms) {
        try {
            // An interrupt ends the sleep early and is swallowed, so a delayed capture or bulb end
            // then happens sooner.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void post(Handler handler, Runnable runnable) {
        // With no handler, the listener runs at once on the calling thread, such as the event
        // thread.
        if (handler == null) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    /**
     * Event 0x4002: the object's info goes to the object listeners, its thumbnail as object data;
     * with storage location both (every file) or both_jpeg (JPEGs) it is copied to the phone.
     */
    void onObjectAdded(long handle) {
        final ObjectInfo info = getObjectInfo(handle);
        // An object whose info cannot be read produces no copy and no listener calls.
        if (info == null) {
            return;
        }
        // Without a context or a saved preference the location is "camera", so nothing is copied
        // to the phone.
        String location = (context == null) ? "camera" : PreferenceManager.getDefaultSharedPreferences(context).getString("storage_location", "camera");
        String name = info.filename.toLowerCase(Locale.US);
        if (location.equals("both") || (location.equals("both_jpeg") && (name.endsWith(".jpg") || name.endsWith(".jpeg")))) {
            // The copy runs on its own thread, alongside the listener calls below.
            new Thread(() -> transferObject(info)).start();
        }
        final ObjectListener objects = objectListener;
        if ((objects != null) && objectEvents) {
            post(objectHandler, () -> objects.onObjectAdded(objectConnectionId, info));
        }
        final ObjectDataListener data = objectDataListener;
        if ((data != null) && objectEvents) {
            // The thumbnail is read from the camera on the calling thread before posting, and only
            // when a data listener is set and the gate is open.
            final ObjectData objectData = new ObjectData(info, getThumbnail(info));
            post(objectDataHandler, () -> data.onObjectData(connection.getId(), objectData));
        }
        final PTPEventListener events = eventListener;
        // The general event listener is not gated by objectEvents.
        if (events != null) {
            post(eventHandler, () -> events.onNewObject(connection.getId(), info));
        }
    }

    /** Event 0x4006: the cached property is read again, then the listeners hear its value. */
    void onPropertyEvent(final long code) {
        // The property is read again from the camera even when it is cached; a failed read or an
        // unsupported code sends no notifications.
        CameraProperty property = findProperty(code);
        if (property == null) {
            return;
        }
        final long value = property.value;
        final DevicePropertyListener listener = propertyListener;
        if (listener != null) {
            post(propertyHandler, () -> listener.onPropertyChanged(propertyConnectionId, code, value, 0));
        }
        final PTPEventListener events = eventListener;
        if (events != null) {
            post(eventHandler, () -> events.onDevicePropertyChanged(connection.getId(), code, value, 0));
        }
    }

    /** Event 0x400D, or a refused capture operation (failed). */
    void onCaptureComplete(final boolean failed) {
        final CaptureListener listener = captureListener;
        if ((listener != null) && captureEvents) {
            // The second argument is always false; failed distinguishes a refused operation from
            // the camera's completion event.
            post(captureHandler, () -> listener.onCaptureComplete(captureConnectionId, false, failed));
        }
    }

    /** The event channel closed. */
    void onDisconnected() {
        final PTPEventListener events = eventListener;
        if (events != null) {
            // Both flags are false: the camera is reported as no longer connected.
            post(eventHandler, () -> events.onStateChanged(connection.getId(), false, false));
        }
    }
}
