/*
 * Drives Audio219366_PlaylistManager with the same LOAD, EXPAND and CANCEL intents its screen
 * sends, and checks the local broadcasts and the status it records. Each run starts the intent,
 * takes it back from the shadow's queue and calls onHandleIntent directly. It then drains the main
 * looper so broadcasts reach the receiver registered in setUp. The current playlist is static, so
 * setUp clears it before each test.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio219366_PlaylistManager driven by the intents its screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Actions and broadcasts use this prefix; the extras use EXTRA, which lacks the Audio219366
	 * segment.
	 */
	private static final String PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.";
	private static final String EXTRA = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.";
	private static final String FILE = "Audio219366_playlist.json";

	private Application app;
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		// With the default category in the filter, broadcasts sent with that category match as
		// well as ones with none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps only the short name, e.g. PREFIX + broadcast.PLAYLIST_SAVED becomes
				// PLAYLIST_SAVED.
				broadcasts.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
			}
		}, filter);
		// Otherwise a playlist set in an earlier test would still be current.
		Audio219366_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent load(String filename, long maxAgeMillis) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Audio219366_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", filename);
		// A long in milliseconds; the tests pass 86400000, one day.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
		return intent;
	}

	private Intent expand() {
		Intent expand = new Intent(PREFIX + "action.EXPAND", null, app, Audio219366_PlaylistManager.class);
		expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio219366_track_files);
		expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio219366_track_titles);
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio219366_track_descriptions);
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio219366_track_types);
		expand.putExtra(EXTRA + "FILENAME", FILE);
		// Makes the manager write the expanded playlist to FILE, which the later loads read.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	// Starts the intent as a screen does, then runs the started service's work as Android would.
	private Audio219366_PlaylistManager run(Audio219366_PlaylistManager manager, Intent intent) {
		app.startService(intent);
		Intent started = shadowOf(app).getNextStartedService();
		// A manager passed in is reused, so state it kept from an earlier intent, such as a
		// cancel, still applies.
		if (manager == null) {
			manager = Robolectric.buildService(Audio219366_PlaylistManager.class, started).create().get();
		}
		manager.onHandleIntent(started);
		// Local broadcasts are delivered on the main looper, so the list stays empty until it
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	@Test
	public void expandSavesAndLoadReturnsItUntilStale() {
		// The screen hands over its template playlist, then asks for expansion and saving.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
		template.name = "Audio219366/playlist_696541_495624_219366";
		template.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		Audio219366_PlaylistManager.setCurrentPlaylist(template.build());
		run(null, expand());
		// Expansion is broadcast before saving, in that order.
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(PlaylistStatus.SAVED, Audio219366_PlaylistManager.getStatus(app));
		Playlist expanded = Audio219366_PlaylistManager.getCurrentPlaylist();
		// The three tracks come from the Audio219366_track_* arrays named in expand().
		assertEquals(3, expanded.size());
		assertEquals("Audio219366", expanded.folder);

		broadcasts.clear();
		Audio219366_PlaylistManager.setCurrentPlaylist(null);
		run(null, load(FILE, 86400000L));
		assertEquals(List.of("PLAYLIST_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.FRESH, Audio219366_PlaylistManager.getStatus(app));
		Playlist loaded = Audio219366_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(expanded));
		assertEquals("Track two", loaded.getItem(1).title);
		assertEquals("Audio219366", loaded.folder);

		broadcasts.clear();
		// Backdates the saved file by two days, past the one-day limit, so the next load refuses
		// it as stale.
		app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		run(null, load(FILE, 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.STALE, Audio219366_PlaylistManager.getStatus(app));
	}

	@Test
	public void loadFailures() throws Exception {
		run(null, load("missing.json", 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.NOT_FOUND, Audio219366_PlaylistManager.getStatus(app));

		// A file that is no playlist ends the load as an error, not as a load still running.
		broadcasts.clear();
		FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
		out.write("no playlist".getBytes());
		out.close();
		run(null, load(FILE, 86400000L));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), broadcasts);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio219366_PlaylistManager.getStatus(app));

		broadcasts.clear();
		// An empty filename gives the general ERROR broadcast rather than PLAYLIST_NOT_LOADED, yet
		// the same ERROR_LOADING status.
		run(null, load("", 86400000L));
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio219366_PlaylistManager.getStatus(app));

		// A cancel reaches onStartCommand at once, while the load waits for the worker.
		broadcasts.clear();
		Audio219366_PlaylistManager manager = Robolectric.buildService(Audio219366_PlaylistManager.class).create().get();
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio219366_PlaylistManager.class), 0, 1);
		// The unreadable FILE is still there, but the earlier cancel decides the outcome.
		run(manager, load(FILE, 86400000L));
		assertEquals(List.of("ERROR"), broadcasts);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio219366_PlaylistManager.getStatus(app));

		// An expand queued behind the cancel ends with the one cancel broadcast.
		broadcasts.clear();
		Audio219366_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
		run(manager, expand());
		assertEquals(List.of("ERROR"), broadcasts);
		// The cancel given once still holds for this second intent, now as CANCELLED_EXPANDING.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio219366_PlaylistManager.getStatus(app));
	}
}
