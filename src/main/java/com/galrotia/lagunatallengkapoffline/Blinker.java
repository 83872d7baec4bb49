/*
 * Repeats an action on the main thread every INTERVAL_MILLIS while started: the wrapper runs the
 * action and then reposts itself, and stop removes the pending post.
 */
package com.galrotia.lagunatallengkapoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second while started; the screens' runnable
 * flips a text between shown and hidden, so it blinks.
 */
final class Blinker {

	private static final int INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable blink;

	Blinker(final Runnable action) {
		blink = new Runnable() {
			@Override
			public void run() {
				action.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	void start() {
		// Clearing first keeps a second start from running two chains at double rate.
		handler.removeCallbacks(blink);
		handler.post(blink);
	}

	void stop() {
		handler.removeCallbacks(blink);
	}
}
