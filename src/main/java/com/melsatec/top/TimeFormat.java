package com.melsatec.top;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, m:ss.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Negative input gives 0:00. There are no hours, so 3723000 gives 62:03.
	 */
	static String format(int millis) {
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
