/*
 * Turns a property code and its raw value into display text: each known code has its own decoding,
 * from a tenths value, an index into a third-stop table, a count of thirds or another class's
 * text. Any value it cannot place comes back as the plain decimal number.
 */
package eu.chainfire.libdslr;

/** Text for a property value as the camera shows it. */
public class PropertyFormatter {
    // 1/3 stops from 30" (code 16) to 1/8000 (code 160)
    private static final String[] SHUTTER = {
        "30\"", "25\"", "20\"", "15\"", "13\"", "10\"", "8\"", "6\"", "5\"", "4\"", "3.2\"", "2.5\"", "2\"",
        "1.6\"", "1.3\"", "1\"", "0.8\"", "0.6\"", "0.5\"", "0.4\"", "0.3\"", "1/4", "1/5", "1/6", "1/8",
        "1/10", "1/13", "1/15", "1/20", "1/25", "1/30", "1/40", "1/50", "1/60", "1/80", "1/100", "1/125",
        "1/160", "1/200", "1/250", "1/320", "1/400", "1/500", "1/640", "1/800", "1/1000", "1/1250",
        "1/1600", "1/2000", "1/2500", "1/3200", "1/4000", "1/5000", "1/6400", "1/8000" };
    // 1/3 stops from ISO 50 (code 64)
    private static final int[] ISO = { 50, 64, 80, 100, 125, 160, 200, 250, 320, 400, 500, 640, 800, 1000,
        1250, 1600, 2000, 2500, 3200, 4000, 5000, 6400, 8000, 10000, 12800, 16000, 20000, 25600 };
    /**
     * Indexed directly by the raw value, so 0 is P and 4 is B.
     */
    private static final String[] AE_MODES = { "P", "Tv", "Av", "M", "B" };

    /**
     * Either argument null gives an empty string, not an exception.
     */
    public static String format(Long code, Long value) {
        if ((code == null) || (value == null)) {
            return "";
        }
        long v = value;
        switch (code.intValue()) {
            // The value is in tenths: 80 gives F8 and 56 gives F5.6.
            case 0xD101:
                return (v % 10 == 0) ? "F" + (v / 10) : String.format("F%.1f", v / 10.0);
            case 0xD102: {
                if (v == 12) {
                    return "B";
                }
                // Codes step by 8 for each full stop, so 3/8 of the offset from 16 is the table
                // index: 24 gives 3, which is 15", and 160 gives 54, the last entry, 1/8000.
                // Anything below 16 (other than 12) or past the table prints as its number.
                int index = Math.round((v - 16) * 3 / 8f);
                return ((v >= 16) && (index < SHUTTER.length)) ? SHUTTER[index] : String.valueOf(v);
            }
            case 0xD103: {
                if (v == 0) {
                    return "自动";
                }
                // Same third-stop step from 64: 72 gives index 3, ISO 100, and 136 gives 27, ISO
                // 25600.
                int index = Math.round((v - 64) * 3 / 8f);
                return ((v >= 64) && (index < ISO.length)) ? String.valueOf(ISO[index]) : String.valueOf(v);
            }
            // The value is signed thirds of a stop: -4 gives "-1 1/3", 2 gives "+2/3" and 6 gives
            // "+2".
            case 0xD104: {
                int thirds = (int) v;
                if (thirds == 0) {
                    return "0";
                }
                int whole = Math.abs(thirds) / 3;
                int part = Math.abs(thirds) % 3;
                return ((thirds < 0) ? "-" : "+") + ((whole > 0) ? String.valueOf(whole) : "")
                        + ((whole > 0) && (part > 0) ? " " : "") + ((part > 0) ? part + "/3" : "");
            }
            case 0xD105:
                return ((v >= 0) && (v < AE_MODES.length)) ? AE_MODES[(int) v] : String.valueOf(v);
            // Both quality codes hand the raw value to their own class's toString.
            case 0xD120:
                return new ImageQuality(v).toString();
            case 0xD1CD:
                return new VideoQuality(v).toString();
            default:
                return String.valueOf(v);
        }
    }
}
