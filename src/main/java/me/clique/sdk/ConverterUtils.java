package me.clique.sdk;

import android.net.Uri;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utils class for values conversion
 */
public class ConverterUtils {

    /**
     * Convert seconds to a string such as {@code 1:20}
     *
     * @param seconds duration in seconds
     * @return duration in string format
     */
	public static String secondsToTime(double seconds) {
        if (seconds <= 0) {
            return String.format("%d:%02d", 0, 0);
        }
		// Rounds to the nearest second, so 79.6 gives "1:20". Minutes are not wrapped into hours,
		// so 3700 gives "61:40".
		long secondsL = Math.round(seconds);
	    long minutes = secondsL / 60;
	    secondsL = secondsL % 60;
	    return String.format("%d:%02d", minutes, secondsL);
	}

    /**
     * Convert seconds to a string such as {@code 1h 20m 05s} or {@code 20m 05s}
     *
     * @param seconds duration in seconds
     * @return duration in string format
     */
    public static String secondsToTimeWithHours(double seconds) {
        if (seconds <= 0) {
            seconds = 0;
        }
        // Truncates rather than rounds. Example: 3725.9 gives hours 1, remainder 125, and the
        // result "1h 2m 05s".
        long secondsL = (long) seconds;
        int hours = (int)secondsL/3600;
        int remainder = (int)secondsL - hours * 3600;
        long mins = remainder / 60;
        secondsL = remainder % 60;
        String time;
        if (hours != 0) {
            time = String.format("%dh %dm %02ds", hours, mins, secondsL);
        } else {
            time = String.format("%dm %02ds", mins, secondsL);
        }

        return time;
    }

    /**
     * Convert milliseconds to string
     *
     * @param ms time in milliseconds
     * @return duration in string format
     */
    public static String msecondsToTime(long ms) {
        // Integer division drops the milliseconds, so 1999 ms gives "0:01".
        int seconds = (int) (ms / 1000);
        return secondsToTime(seconds);
    }

    /**
     * Convert date to format {@code MM/dd/yy  h:mm a}
     *
     * @param date the date
     * @return formatted date, or an empty string for null
     */
    public static String toFullDate(Date date) {
        if (date == null) {
            return "";
        }
        // Uses the device's default locale and time zone; the two spaces in the pattern are kept
        // in the output.
        DateFormat df = new SimpleDateFormat("MM/dd/yy  h:mm a");
        return df.format(date);
    }

    /**
     * Get last segment (filename) from url
     *
     * @param urlString the url
     * @return the filename
     */
    public static String getUriLastPathSegment(String urlString) {
        // Returns null when the path is empty.
        Uri uri = Uri.parse(urlString);
        return getUriLastPathSegment(uri);
    }

    /**
     * Get last segment (filename) from uri
     *
     * @param url the uri
     * @return the filename
     */
    public static String getUriLastPathSegment(Uri url) {
        return url.getLastPathSegment();
    }
}
