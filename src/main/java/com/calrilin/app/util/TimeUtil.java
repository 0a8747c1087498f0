package com.calrilin.app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Conversions between the API's timestamps, ffmpeg's HH:MM:SS.mmm durations and milliseconds.
 */
public class TimeUtil {

	private static final Pattern TIMESTAMP =
			Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)(\\.\\d+)?(Z|[+-]\\d\\d:?\\d\\d)");

	/**
	 * Reads an API timestamp such as "2016-03-10T12:34:56Z", "2016-03-10T12:34:56.123Z" or
	 * "2016-03-10T12:34:56-08:00" (fraction optional, zone Z or an offset).
	 */
	public static long from_yyyyMMddTHHmmssSSZ_ToMilliseconds(String timestamp) throws ParseException {
		Matcher matcher = TIMESTAMP.matcher(timestamp != null ? timestamp : "");
		if (!matcher.matches()) {
			throw new ParseException("not a timestamp: " + timestamp, 0);
		}
		String zone = "Z".equals(matcher.group(3)) ? "+0000" : matcher.group(3).replace(":", "");
		String fraction = matcher.group(2) != null ? (matcher.group(2).substring(1) + "00").substring(0, 3) : "0";
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		return format.parse(matcher.group(1) + zone).getTime() + Integer.parseInt(fraction);
	}

	/**
	 * How long ago the time was, e.g. "5 min. ago" or "2 days ago", in the device's language.
	 */
	public static String getDifferenceFromCurrent(Context context, long time) {
		return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_RELATIVE).toString();
	}

	/**
	 * ffmpeg's duration form: 62500 gives "00:01:02.500".
	 */
	public static String fromMillisecondsToISO8601(long milliseconds) {
		return String.format(Locale.US, "%02d:%02d:%02d.%03d", milliseconds / 3600000, (milliseconds / 60000) % 60,
				(milliseconds / 1000) % 60, milliseconds % 1000);
	}

	/**
	 * Reads ffmpeg's HH:MM:SS[.ff] duration: "00:01:02.50" gives 62500.
	 */
	public static int fromISO8601ToMilliseconds(String duration) throws ParseException {
		String[] parts = duration != null ? duration.split(":") : new String[0];
		if (parts.length != 3) {
			throw new ParseException("not HH:MM:SS: " + duration, 0);
		}
		try {
			return Integer.parseInt(parts[0]) * 3600000 + Integer.parseInt(parts[1]) * 60000
					+ (int) Math.round(Double.parseDouble(parts[2]) * 1000);
		} catch (NumberFormatException e) {
			throw new ParseException("not HH:MM:SS: " + duration, 0);
		}
	}
}
