/*
 * Parses a PTP DevicePropDesc into a property code, data type, writable flag, current value and a
 * list of allowed values, then lets callers step through that list from the current value. The
 * reader is consumed strictly in descriptor order, so each field must be read, even the unused
 * ones, before the next.
 */
package eu.chainfire.libdslr;

/** A device property as its DevicePropDesc describes it: current value and allowed values. */
public class CameraProperty {
    public final long code;
    public final int dataType;
    public final boolean writable;
    public long value;
    public Option current;
    public Option[] values;

    public static class Option {
        public final long value;

        Option(long value) {
            this.value = value;
        }
    }

    /** Parses a DevicePropDesc; a range form is listed value by value (up to 1024 values). */
    public CameraProperty(byte[] desc) {
        PtpDataReader reader = new PtpDataReader(desc);
        code = reader.readUInt16();
        dataType = reader.readUInt16();
        writable = reader.readUInt8() == 1;
        // Read only to move past it; skipping the read would shift every later field.
        reader.readValue(dataType); // factory default
        setValue(reader.readValue(dataType));
        int form = reader.readUInt8();
        // Form 2 is an enumeration: a 16-bit count followed by that many values.
        if (form == 2) {
            values = new Option[reader.readUInt16()];
            for (int i = 0; i < values.length; i++) {
                values[i] = new Option(reader.readValue(dataType));
            }
        } else if (form == 1) {
            long min = reader.readValue(dataType);
            long max = reader.readValue(dataType);
            long step = Math.max(1, reader.readValue(dataType));
            // Example: min 100, max 400, step 100 gives 300/100 + 1 = 4 values (100, 200, 300,
            // 400). The step was raised to at least 1 so this never divides by zero.
            values = new Option[(int) Math.min(1024, (max - min) / step + 1)];
            for (int i = 0; i < values.length; i++) {
                values[i] = new Option(min + i * step);
            }
        } else {
            // Any other form leaves an empty list, so next and previous return null.
            values = new Option[0];
        }
    }

    void setValue(long value) {
        this.value = value;
        this.current = new Option(value);
    }

    /** The allowed value after the current one; null at the end unless wrap. */
    public Long next(boolean wrap) {
        return step(1, wrap);
    }

    public Long previous(boolean wrap) {
        return step(-1, wrap);
    }

    private Long step(int direction, boolean wrap) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].value == value) {
                int index = i + direction;
                if (wrap) {
                    // Example with 4 values: from index 3 going +1 gives (4 + 4) % 4 = 0; from
                    // index 0 going -1 gives 3.
                    index = (index + values.length) % values.length;
                }
                return ((index >= 0) && (index < values.length)) ? Long.valueOf(values[index].value) : null;
            }
        }
        // A current value that is not in the list gives null in either direction.
        return null;
    }
}
