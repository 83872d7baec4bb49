/*
 * Two helpers over a Context: getDefault returns the string resource id of the app's label, and
 * getName turns any string resource id into its text.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;

/**
 * The name the share texts give when no track is playing: the app's own.
 */
final class AccentColors {

	private AccentColors() {
	}

	// The string resource of the app's name, from its label.
	static int getDefault(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	static String getName(Context context, int resId) {
		return context.getString(resId);
	}
}
