package eu.chainfire.libdslr;

import java.nio.charset.StandardCharsets;

/** Reads PTP datasets: little endian integers, arrays with a uint32 count, and PTP strings. */
public class PtpDataReader {
    private final byte[] data;
    private int position = 0;

    public PtpDataReader(byte[] data) {
        this.data = data;
    }

    public int readUInt8() {
        return data[position++] & 0xFF;
    }

    public int readUInt16() {
        return readUInt8() | (readUInt8() << 8);
    }

    public long readUInt32() {
        return readUInt16() | ((long) readUInt16() << 16);
    }

    public long readUInt64() {
        return readUInt32() | (readUInt32() << 32);
    }

    /** A value of the given PTP datatype; the signed types are sign-extended. */
    public long readValue(int dataType) {
        switch (dataType) {
            case 0x0001: return (byte) readUInt8();
            case 0x0002: return readUInt8();
            case 0x0003: return (short) readUInt16();
            case 0x0004: return readUInt16();
            case 0x0005: return (int) readUInt32();
            case 0x0006: return readUInt32();
            case 0x0007:
            case 0x0008: return readUInt64();
            case 0xFFFF: readString(); return 0;
            default: throw new IllegalArgumentException(String.format("datatype %04x", dataType));
        }
    }

    /** uint8 character count (with the terminating 0), then UTF-16LE characters. */
    public String readString() {
        int count = readUInt8();
        if (count == 0) {
            return "";
        }
        String result = new String(data, position, (count - 1) * 2, StandardCharsets.UTF_16LE);
        position += count * 2;
        return result;
    }

    public int[] readUInt16Array() {
        int[] result = new int[(int) readUInt32()];
        for (int i = 0; i < result.length; i++) {
            result[i] = readUInt16();
        }
        return result;
    }

    public long[] readUInt32Array() {
        long[] result = new long[(int) readUInt32()];
        for (int i = 0; i < result.length; i++) {
            result[i] = readUInt32();
        }
        return result;
    }

    /** The size in bytes of a value of a PTP integer datatype. */
    public static int sizeOf(int dataType) {
        return (dataType >= 1 && dataType <= 8) ? (1 << ((dataType - 1) / 2)) : 4;
    }
}
