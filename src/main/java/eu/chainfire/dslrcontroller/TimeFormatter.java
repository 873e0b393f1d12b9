package eu.chainfire.dslrcontroller;

/**
 * Time texts of the time-lapse panel, from whole seconds.
 */
class TimeFormatter {
    /**
     * Clock style countdown: 3725 gives "1:02:05".
     */
    static String formatCountdown(int seconds) {
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Words, without the leading zero units: 3725 gives "1 小时 2 分 5 秒", 65 gives "1 分 5 秒".
     */
    static String formatDuration(int seconds) {
        String ret = "";
        if (seconds >= 3600) ret += String.valueOf(seconds / 3600) + " 小时 ";
        if (seconds >= 60) ret += String.valueOf((seconds / 60) % 60) + " 分 ";
        return ret + String.valueOf(seconds % 60) + " 秒";
    }
}
