/*
 * Static helpers that each put one theme attribute into a single-entry TypedArray, read index 0
 * with a fallback, and recycle the array before returning. resolveTheme gives a themed context,
 * and getPrimaryTextColor and getInactiveColor read their colours from such a context.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the screens' colours from theme attributes: the app theme's, and the toolbar theme's
 * text colours that the music controls take.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	// The colour the theme attribute holds, or 0.
	static int resolveColor(Context context, int attr) {
		// With a one-element attribute array the value sits at index 0; the array is recycled
		// right after the read because TypedArrays are pooled.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	// The resource (a theme, a style...) the theme attribute names, or 0.
	static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		a.recycle();
		return resId;
	}

	// The context with the theme laid over its own.
	static Context resolveTheme(Context context, int themeResId) {
		// Builds a new wrapper on every call; the base context itself is left unchanged.
		return new ContextThemeWrapper(context, themeResId);
	}

	// The theme's primary text colour: the controls' active colour.
	static int getPrimaryTextColor(Context themed) {
		return resolveColor(themed, android.R.attr.textColorPrimary);
	}

	// The theme's secondary text colour, or activeColor where it has none.
	static int getInactiveColor(Context themed, int activeColor) {
		// Differs from resolveColor only in its fallback: when the secondary colour is unset,
		// activeColor comes back, and the active and inactive controls then look the same.
		TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
		int color = a.getColor(0, activeColor);
		a.recycle();
		return color;
	}
}
