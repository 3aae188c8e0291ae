/*
 * Converts between a count of seconds and text such as "1h 30m 5s": parsing sums the optional
 * hour, minute and second parts, and formatting splits a count back into them, leaving out zero
 * parts.
 */
package au.com.bravitro.trademax.client.widget.orderpad.shared.helper;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationFormatter {

    /**
     * Each unit is optional, in h, m, s order, with optional whitespace between; groups 2, 4 and 6
     * hold the digits. Only unsigned whole numbers match.
     */
    private static Pattern PATTERN = Pattern.compile("^((\\d+)h)?\\s*((\\d+)m)?\\s*((\\d+)s)?$");

    public static final int SECONDS_IN_MINUTE = 60;
    public static final int SECONDS_IN_HOUR = 60*SECONDS_IN_MINUTE;

    private DurationFormatter() {
    }

    /**
     * Null or empty input returns null rather than zero; text the pattern rejects throws
     * ParseException at offset 0. Minutes and seconds are not capped, so "90m" parses to 5400.
     */
    public static Integer parseDurationString(String s) throws ParseException {
        if(s != null && s.length() != 0) {
            //parse the string
            Matcher matchResult = PATTERN.matcher(s);
            if(matchResult == null || !matchResult.matches()) throw new ParseException("Invalid duration. Use 9h 9m 9s",0);
            int durationInSeconds = 0;

            //hour bit is optional
            if(matchResult.groupCount() >= 2 && matchResult.group(2) != null) {
                int hours = Integer.parseInt(matchResult.group(2));
                durationInSeconds += hours*SECONDS_IN_HOUR;
            }

            //min bit is optional
            if(matchResult.groupCount() >= 4 && matchResult.group(4) != null) {
                int minutes = Integer.parseInt(matchResult.group(4));
                durationInSeconds += minutes*SECONDS_IN_MINUTE;
            }

            //sec bit is optional
            if(matchResult.groupCount() >= 6 && matchResult.group(6) != null) {
                int seconds = Integer.parseInt(matchResult.group(6));
                durationInSeconds += seconds;
            }

            // Example: "2h 5s" gives 2*3600 + 5 = 7205.
            return durationInSeconds;
        } else {
            return null;
        }
    }

    public static String formatDuration(Integer durationInSeconds) {
        if(durationInSeconds == null) return "";

        // Example: 3725 gives 1 hour with remainder 125, then 2 minutes and 5 seconds, so "1h 2m
        // 5s". Zero parts are skipped, so 60 gives "1m" and 0 gives an empty string.
        int hours = durationInSeconds / SECONDS_IN_HOUR;
        int remainder = durationInSeconds % (SECONDS_IN_HOUR);
        int minutes = remainder / SECONDS_IN_MINUTE;
        remainder = remainder % (SECONDS_IN_MINUTE);
        int seconds = remainder;

        StringBuilder sb = new StringBuilder();

        if(hours > 0) {
            if(sb.length() > 0) sb.append(' ');
            sb.append(hours).append('h');
        }

        if(minutes > 0) {
            if(sb.length() > 0) sb.append(' ');
            sb.append(minutes).append('m');
        }

        if(seconds > 0) {
            if(sb.length() > 0) sb.append(' ');
            sb.append(seconds).append('s');
        }

        return sb.toString();
    }
}
