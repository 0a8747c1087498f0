package com.calrilin.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Patterns;

import com.calrilin.ToutApplication;

import java.util.Locale;

/**
 * Helpers shared by the screens: the app's default preferences, network state, counts, user names
 * and text for ffmpeg filters.
 */
public class ToutUtil {

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(ToutApplication.getContext());
	}

	public static void writeToPreferences(String key, String value) {
		getPreferences().edit().putString(key, value).apply();
	}

	public static void writeToPreferences(String key, int value) {
		getPreferences().edit().putInt(key, value).apply();
	}

	/**
	 * Null when the key is not stored.
	 */
	public static String readStringFromPreferences(String key) {
		return getPreferences().getString(key, null);
	}

	/**
	 * -1 when the key is not stored.
	 */
	public static int readIntFromPreferences(String key) {
		return getPreferences().getInt(key, -1);
	}

	public static void deleteFromPreferences(String... keys) {
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.apply();
	}

	public static boolean isNetworkOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
		return networkInfo != null && networkInfo.isConnected();
	}

	public static boolean emailSanityCheck(String email) {
		return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * Short form of a count: 999 stays "999", 1250 gives "1.2K", 3400000 gives "3.4M".
	 */
	public static String getViewableCount(int count) {
		if (count < 1000) {
			return String.valueOf(count);
		}
		if (count < 1000000) {
			return shortForm(count / 100, "K");
		}
		return shortForm(count / 100000, "M");
	}

	// tenths is the count in tenths of the unit, truncated; ".0" is dropped.
	private static String shortForm(int tenths, String unit) {
		return (tenths % 10 == 0 ? String.valueOf(tenths / 10)
				: String.format(Locale.US, "%d.%d", tenths / 10, tenths % 10)) + unit;
	}

	/**
	 * The full name in the given text appearance, then the username on the same line; only the
	 * username when there is no full name.
	 */
	public static SpannableString createMyUsernameTextSingleLine(Context context, String username, String fullName,
			int styleRes) {
		return createUsernameText(context, username, fullName, styleRes, " ");
	}

	/**
	 * As createMyUsernameTextSingleLine, with the username on a second line.
	 */
	public static SpannableString createMyUsernameTextTwoLines(Context context, String username, String fullName,
			int styleRes) {
		return createUsernameText(context, username, fullName, styleRes, "\n");
	}

	private static SpannableString createUsernameText(Context context, String username, String fullName,
			int styleRes, String separator) {
		if (TextUtils.isEmpty(fullName)) {
			SpannableString text = new SpannableString(username != null ? username : "");
			text.setSpan(new TextAppearanceSpan(context, styleRes), 0, text.length(), 0);
			return text;
		}
		SpannableString text = new SpannableString(fullName + separator + (username != null ? username : ""));
		text.setSpan(new TextAppearanceSpan(context, styleRes), 0, fullName.length(), 0);
		return text;
	}

	/**
	 * Eight entries spread evenly over the given ones, the first included.
	 */
	public static String[] pickEightIndexesFromMultiple(String[] items) {
		String[] picked = new String[8];
		for (int i = 0; i < 8; i++) {
			picked[i] = items[i * items.length / 8];
		}
		return picked;
	}

	/**
	 * Makes text safe as a drawtext text value inside an ffmpeg filter graph (no shell between):
	 * '%' is escaped for drawtext's expansion, then the value is escaped for the option parser
	 * (\ ' :) and for the filter graph parser (\ ' [ ] , ;).
	 */
	public static String escapeSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		return escape(escape(text.replace("%", "\\%"), "\\':"), "\\'[],;");
	}

	private static String escape(String text, String specials) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (specials.indexOf(c) >= 0) {
				builder.append('\\');
			}
			builder.append(c);
		}
		return builder.toString();
	}
}
