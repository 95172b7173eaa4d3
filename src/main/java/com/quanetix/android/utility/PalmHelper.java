package com.quanetix.android.utility;

/**
 * String helpers.
 */
public class PalmHelper {

	/** The text between the first start and the next end after it; "" when either is missing. */
	public static String getStringBetween(String s, String start, String end) {
		int from = s.indexOf(start);
		if (from < 0)
			return "";
		from += start.length();
		int to = s.indexOf(end, from);
		return to < 0 ? "" : s.substring(from, to);
	}

	/** The text cut to at most max characters, "..." marking a cut. */
	public static String restrictStrLength(String s, int max) {
		return s.length() <= max ? s : s.substring(0, max) + "...";
	}
}
