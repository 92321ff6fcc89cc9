/*
 * Formats a millisecond duration as a colon-separated clock string. It takes off whole hours, then
 * whole minutes, then whole seconds, subtracting each part from the remaining milliseconds before
 * computing the next one.
 */
package unnamed;

public class TimeFormatter {

    /**
     * Minutes and seconds are zero-padded to two digits, and under an hour the hour field is "00:".
     * 3,725,000 ms gives "1:02:05", 65,000 ms gives "00:01:05", and zero or negative input gives
     * "00:00:00".
     */
    public static String formatDuration(long milliseconds) {

        StringBuffer buf = new StringBuffer();

        long hours = 0;
        long minutes = 0;
        long second = 0;

        // From one hour up, the hour count is written without padding, so 12 hours gives "12:".
        if (milliseconds >= 60 * 60 * 1000) {
            hours = (milliseconds / (60 * 60 * 1000));
            if (hours > 0) {
                buf.append(hours + ":");
                milliseconds -= (hours * 60 * 60 * 1000);
            }
        } else {
            buf.append("00:");
        }

        // Minutes come from what is left after the hours are removed, so 3,725,000 ms leaves
        // 125,000 ms here, which is 2 minutes.
        if (milliseconds >= 60 * 1000) {
            minutes = (milliseconds / (60 * 1000));
            if (minutes > 0) {
                milliseconds -= (minutes * 60 * 1000);
                if (minutes < 10) {
                    buf.append("0" + minutes + ":");
                } else {
                    buf.append(minutes + ":");
                }
            }
        } else {
            buf.append("00:");
        }

        // Integer division drops any part of a second, so 1,999 ms counts as 1 second.
        second = (milliseconds / (1000));
        if (second <= 0) {
            buf.append("00");
        } else if (second < 10) {
            buf.append("0" + second);
        } else {
            buf.append("" + second);
        }

        return buf.toString();
    }
}
