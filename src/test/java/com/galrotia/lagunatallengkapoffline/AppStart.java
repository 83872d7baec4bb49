/*
 * Launches the first screen listed in MainActivity.SCREENS through a Host, then prints the
 * launcher's list entries, the opened screen's track titles and the music controls' title and
 * times. It asserts nothing, so a run passes unless a lookup or cast throws; its value is the
 * printed output.
 */
package com.galrotia.lagunatallengkapoffline;

import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric (README): the launcher, then its first screen, printing what
 * each shows. Run on its own with -Dtest=AppStart; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		// After launch, host.main is read as the launcher list and host.activity as the opened
		// screen.
		host.launch(MainActivity.SCREENS[0].getSimpleName());
		ListView screens = host.main.getListView();
		System.out.println("Launcher lists:");
		for (int i = 0; i < screens.getCount(); i++) {
			System.out.println("  " + screens.getItemAtPosition(i));
		}
		System.out.println("Opened " + host.activity.getTitle() + ", its tracks:");
		RecyclerView recycler = host.activity.findViewById(R.id.recycler);
		// The cast needs the screen's recycler to use AudioListAdapter; any other adapter makes
		// the test fail with ClassCastException.
		AudioListAdapter tracks = (AudioListAdapter) recycler.getAdapter();
		for (int i = 0; i < tracks.getItemCount(); i++) {
			System.out.println("  " + (i + 1) + ". " + tracks.getItem(i).title);
		}
		System.out.println("Music controls: " + text(host, R.id.track_title) + "  " + text(host, R.id.time_current)
				+ " / " + text(host, R.id.time_total));
		host.close();
	}

	private static String text(Host host, int id) {
		// Throws NullPointerException if the id is missing from the screen, or ClassCastException
		// if the view is not a TextView.
		return ((TextView) host.activity.findViewById(id)).getText().toString();
	}
}
