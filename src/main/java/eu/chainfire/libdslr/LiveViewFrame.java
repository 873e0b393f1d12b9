package eu.chainfire.libdslr;

/** One live view frame: the camera's state word, its AF areas and the JPEG image. */
public class LiveViewFrame {
    public int state;
    public FrameArea[] areas;
    public byte[] data;
    public int dataLength;

    /** Parses the data of 0x9201: uint32 state, uint16 count, count x 5 uint16, then the JPEG. */
    LiveViewFrame(byte[] raw, int length) {
        PtpDataReader reader = new PtpDataReader(raw);
        state = (int) reader.readUInt32();
        areas = new FrameArea[reader.readUInt16()];
        for (int i = 0; i < areas.length; i++) {
            areas[i] = new FrameArea(reader.readUInt16(), reader.readUInt16(), reader.readUInt16(), reader.readUInt16(), reader.readUInt16());
        }
        int start = 6 + areas.length * 10;
        dataLength = length - start;
        data = new byte[dataLength];
        System.arraycopy(raw, start, data, 0, dataLength);
    }

    /** The receiver is done with the frame. */
    public void release() {
        data = null;
        dataLength = 0;
        areas = null;
    }
}
