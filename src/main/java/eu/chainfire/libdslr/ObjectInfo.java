/*
 * Reads the dataset field by field, in its fixed order, through PtpDataReader, and keeps the
 * connection id, serial and handle it was fetched with. Fields the class does not keep are still
 * read and dropped, because the reader must pass them to reach the strings that follow.
 */
package eu.chainfire.libdslr;

/** An object on the camera, parsed from the PTP ObjectInfo dataset. */
public class ObjectInfo {
    public final int connectionId;
    public final String serial;
    public final long handle;
    public long storageId;
    public int format;
    public int protection;
    public long size;
    public int thumbFormat;
    public long thumbSize;
    public long thumbWidth;
    public long thumbHeight;
    public long width;
    public long height;
    public long parent;
    public String filename;
    public String captureDate;
    public String modificationDate;

    public ObjectInfo(PtpDevice device, int connectionId, String serial, long handle, byte[] data) {
        this.connectionId = connectionId;
        this.serial = serial;
        this.handle = handle;
        PtpDataReader reader = new PtpDataReader(data);
        storageId = reader.readUInt32();
        format = reader.readUInt16();
        protection = reader.readUInt16();
        size = reader.readUInt32();
        thumbFormat = reader.readUInt16();
        thumbSize = reader.readUInt32();
        thumbWidth = reader.readUInt32();
        thumbHeight = reader.readUInt32();
        width = reader.readUInt32();
        height = reader.readUInt32();
        reader.readUInt32(); // bit depth
        parent = reader.readUInt32();
        reader.readUInt16(); // association type
        reader.readUInt32(); // association desc
        reader.readUInt32(); // sequence number
        // The three strings start after 52 fixed bytes: eleven 32-bit fields and four 16-bit
        // fields.
        filename = reader.readString();
        captureDate = reader.readString();
        modificationDate = reader.readString();
    }
}
