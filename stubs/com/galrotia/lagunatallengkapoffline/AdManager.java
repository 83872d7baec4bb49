/*
 * Both static calls return at once, ignoring their arguments.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not here: it loads no ads, so a screen's ad layout
 * stays empty.
 */
final class AdManager {

	private AdManager() {
	}

	// Would load a banner into the screen's ad layout.
	static void loadBanner(Context context, LinearLayout adLayout) {
	}

	// Would refresh the ads when a screen comes back (onRestart).
	static void refresh() {
	}
}
