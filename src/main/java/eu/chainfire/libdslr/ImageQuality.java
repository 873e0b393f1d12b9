/*
 * Maps a raw quality value to its label: values 0 to 4 index NAMES, so 3 gives RAW and 7 gives 未知
 * (7).
 */
package eu.chainfire.libdslr;

/** A value of the image quality property (0xD120). */
public class ImageQuality {
    private static final String[] NAMES = { "JPEG 大", "JPEG 中", "JPEG 小", "RAW", "RAW+JPEG 大" };
    private final long value;

    public ImageQuality(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ((value >= 0) && (value < NAMES.length)) ? NAMES[(int) value] : "未知 (" + value + ")";
    }
}
