/*
 * Names a raw video quality value from a four-entry table; anything outside 0 to 3 shows the
 * number itself.
 */
package eu.chainfire.libdslr;

/** A value of the video quality property (0xD1CD). */
public class VideoQuality {
    private static final String[] NAMES = { "1920x1080 30fps", "1920x1080 25fps", "1280x720 60fps", "640x480 30fps" };
    private final long value;

    public VideoQuality(long value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return ((value >= 0) && (value < NAMES.length)) ? NAMES[(int) value] : "未知 (" + value + ")";
    }
}
