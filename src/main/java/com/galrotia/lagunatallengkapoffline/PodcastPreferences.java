/*
 * Reads the podcast player's settings through static methods only; the private constructor keeps
 * the class from being instantiated.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast player's settings, in the app's default shared preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	// The player type chosen; streaming unless one was set.
	static PlayerType getPlayerType(Context context) {
		// The stored string must be the exact name of a PlayerType constant; any other value makes
		// valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
