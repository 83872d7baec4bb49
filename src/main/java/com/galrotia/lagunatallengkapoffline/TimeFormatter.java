/*
 * Turns milliseconds into m:ss text.
 */
package com.galrotia.lagunatallengkapoffline;

import java.util.Locale;

/**
 * Formats a playback position or duration, in milliseconds, as minutes and seconds (m:ss).
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int millis) {
		// Integer division drops the sub-second part, so 65999 ms gives 1:05. Minutes never roll
		// into hours, so 3725000 ms gives 62:05.
		int seconds = millis / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
