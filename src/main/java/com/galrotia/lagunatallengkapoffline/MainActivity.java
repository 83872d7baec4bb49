/*
 * Shows the screens as a plain list. onCreate resolves each title resource into a string for an
 * ArrayAdapter. A tap starts the activity whose class stands at the same index in SCREENS. The two
 * arrays are parallel, so they must keep the same order and length.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the screens by their titles and opens the one tapped.
 */
public class MainActivity extends ListActivity {

	/**
	 * The order here is the order on screen: the row showing TITLES[i] opens SCREENS[i].
	 */
	static final Class<?>[] SCREENS = {
		Audio218134.class,
		Audio219362.class,
		Audio219366.class,
		Audio219372.class,
		Audio219379.class,
		Audio219364.class,
		Audio219375.class,
		Audio219376.class,
		Audio219378.class,
		Audio219399.class,
		Audio219402.class,
		Audio219403.class,
		Audio219404.class,
		Audio219380.class,
		Audio219385.class,
		Audio219388.class,
		Audio219389.class,
		Audio219406.class,
		Audio219407.class,
		Audio220820.class,
	};

	/**
	 * This array alone sizes the list, so a row with no matching entry in SCREENS would throw when
	 * tapped; add entries to both arrays together.
	 */
	static final int[] TITLES = {
		R.string.Audio218134_activity_title,
		R.string.Audio219362_activity_title,
		R.string.Audio219366_activity_title,
		R.string.Audio219372_activity_title,
		R.string.Audio219379_activity_title,
		R.string.Audio219364_activity_title,
		R.string.Audio219375_activity_title,
		R.string.Audio219376_activity_title,
		R.string.Audio219378_activity_title,
		R.string.Audio219399_activity_title,
		R.string.Audio219402_activity_title,
		R.string.Audio219403_activity_title,
		R.string.Audio219404_activity_title,
		R.string.Audio219380_activity_title,
		R.string.Audio219385_activity_title,
		R.string.Audio219388_activity_title,
		R.string.Audio219389_activity_title,
		R.string.Audio219406_activity_title,
		R.string.Audio219407_activity_title,
		R.string.Audio220820_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// position is the row index, which is also the index into TITLES and so into SCREENS.
		startActivity(new Intent(this, SCREENS[position]));
	}
}
