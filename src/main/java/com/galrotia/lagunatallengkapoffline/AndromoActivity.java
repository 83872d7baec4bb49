/*
 * Template base for the app's screens. onCreate lets the subclass lay out its content, then
 * installs the toolbar as the action bar and shows Up only when a parent screen is reachable.
 * onPostCreate resolves the toolbar background and title text colours from theme attributes and
 * hands them to onToolbarSwatchReady, then posts onDelayedAdLoad to run later on the same thread.
 * Selecting Up starts the first parent class that loads, clearing the screens above it, and
 * finishes this one. ParentChecker answers from the same parent lookup.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it lays out the screen through its setContentView() hook, sets the toolbar
 * up as the action bar, leads up to the parent screen and passes the toolbar colours on.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, named in its parent class names, is in the app.
	 */
	public static class ParentChecker {

		// The app has one navigation style ("material"), so style does not change the answer.
		public boolean isReachable(AndromoActivity activity, String style) {
			// True when getParentClass() can load at least one of the screen's parent class names.
			return activity.getParentClass() != null;
		}
	}

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Called once the screen is laid out, with the toolbar's background and title text colours.
	 */
	protected abstract void onToolbarSwatchReady(int toolbarColor, int titleTextColor);

	/**
	 * Called after the screen is first shown, for the ads that load later.
	 */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass sets its layout here, before the toolbar lookup below, because findViewById
		// needs the content view in place.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
			// The action bar is the toolbar just installed, so it is not null here; the Up arrow
			// appears only when isParentReachable() says so.
			getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			// The toolbar's own theme is resolved first, so the title colour comes from that theme
			// and not from the screen's theme.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
					ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme)));
		}
		// Posting defers onDelayedAdLoad until the current message is done, so it runs after
		// onPostCreate returns and not inside it.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, once it has inflated its items; hide keeps the menu
	 * from showing.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hide) {
		return !hide && super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				// CLEAR_TOP brings back an existing parent instance and closes the screens above
				// it; finish() below runs even when no parent class loads, so Up always closes
				// this screen.
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// The first of the parent class names that the app holds, or null.
	Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				// Returns at the first name that loads, trying names in array order; an empty
				// array or no loadable name gives null.
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// not in this app; try the next
			}
		}
		return null;
	}
}
