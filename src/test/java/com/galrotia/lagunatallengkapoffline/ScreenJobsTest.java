/*
 * Runs every test once for each screen listed in screens(), always entering the screen from the
 * launcher through Host, the way a user reaches it. Each test gets a new Host and reads that
 * screen's <screen>_track_titles and _descriptions arrays, which the assertions compare with the
 * rows, the playing item and the dialogs. The helpers act on whatever activity is current and end
 * in idle, so the services an action started have run before the next assert.
 */
package com.galrotia.lagunatallengkapoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The screen jobs, run on each screen from the launcher's start. Android's part is played as the
 * host would: started services are run, the real services' binders are handed to bindService, and
 * the media info of the screen's assets is registered as a device's decoder would supply it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

	/**
	 * The name pattern labels each run by its screen.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
			{ "Audio219366" },
			{ "Audio218134" },
			{ "Audio219362" },
			{ "Audio219372" },
			{ "Audio219379" },
			{ "Audio219364" },
			{ "Audio219375" },
			{ "Audio219376" },
			{ "Audio219378" },
			{ "Audio219399" },
			{ "Audio219402" },
			{ "Audio219403" },
			{ "Audio219404" },
			{ "Audio219380" },
			{ "Audio219385" },
			{ "Audio219388" },
			{ "Audio219389" },
			{ "Audio219406" },
			{ "Audio219407" },
			{ "Audio220820" },
		});
	}

	private final String screen;
	private Host host;
	private Application app;
	private AudioService audio;
	private Activity activity;
	/**
	 * Parallel arrays by track index, from the screen's resources.
	 */
	private String[] titles;
	private String[] descriptions;

	public ScreenJobsTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception {
		host = new Host();
		app = host.app;
		audio = host.audio;
		// getIdentifier gives 0 for a missing array and getStringArray(0) then throws, so a screen
		// without these arrays fails here.
		titles = app.getResources().getStringArray(array("titles"));
		descriptions = app.getResources().getStringArray(array("descriptions"));
	}

	@After
	public void tearDown() {
		host.close();
	}

	private int array(String kind) {
		return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
	}

	private void idle() throws Exception {
		host.idle();
	}

	private void launch() throws Exception {
		host.launch(screen);
		activity = host.activity;
	}

	private void open(Intent intent) throws Exception {
		host.open(intent);
		activity = host.activity;
	}

	private RecyclerView list() {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The list has no view holders until it is measured and laid out; at 4000 pixels tall, a
		// row below that height has none and row() throws a NullPointerException.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1080, 4000);
		return recycler;
	}

	private View row(int index) {
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void contextMenu(int index, String title) throws Exception {
		ContextMenu menu = new ContextMenuBuilder(activity);
		// The row fills the menu as for a long press; the item whose title matches is handed
		// straight to onContextItemSelected.
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				activity.onContextItemSelected(item);
				idle();
				return;
			}
		}
		throw new AssertionError(title + " is not in the context menu");
	}

	private void menu(int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	private void play(int index) throws Exception {
		// Tapping a row starts playback through the service idle delivers; the asserts tie the
		// playing item to that row's title.
		row(index).performClick();
		idle();
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		assertEquals(titles[index], audio.getCurrentItem().title);
	}

	@Test
	public void startListsTheTracks() throws Exception {
		launch();
		RecyclerView recycler = list();
		// One row per title, in the order of the titles array.
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void playback() throws Exception {
		launch();
		play(0);
		assertTrue(text(R.id.track_title).contains(titles[0]));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		String before = text(R.id.time_current);
		// Moves the main looper's clock three seconds ahead, running what was posted for that
		// time, so the elapsed time shown must have changed.
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertNotEquals(before, text(R.id.time_current));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, audio.getState());
		click(R.id.next);
		assertEquals(titles[1], audio.getCurrentItem().title);
		assertTrue(text(R.id.track_title).contains(titles[1]));
		// A new start from the launcher leaves the playing track alone.
		launch();
		// The relaunch builds a new screen, yet the shared AudioService still holds track 1.
		assertEquals(titles[1], audio.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(titles[0], audio.getCurrentItem().title);
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// 20000 ms lies inside the 60000 ms duration Host registers for the assets, so the seek
		// has room to land there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
		idle();
		assertTrue(audio.getPosition() >= 20000);

		// The notification reopens the screen without starting playback again.
		click(R.id.pause);
		// The foreground notification's content intent is unwrapped to the Intent it was made
		// from, then opened as a new screen after Host.open closes the current one.
		Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
		open(reopen);
		assertEquals(AudioService.PlaybackState.Paused, audio.getState());
		assertEquals(titles[0], audio.getCurrentItem().title);

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
	}

	@Test
	public void shuffleAndRepeat() throws Exception {
		launch();
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);

		// The modes persist for the next start of the screen, and govern next and previous.
		launch();
		play(0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		java.util.Set<String> heard = new java.util.HashSet<String>();
		// With shuffle on and ALL_TRACKS, n presses of next starting from the played track must
		// visit all n titles; the wrap keeps next from stopping at the end.
		for (int i = 0; i < titles.length; i++) {
			heard.add(audio.getCurrentItem().title);
			click(R.id.next);
		}
		assertEquals(titles.length, heard.size());

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		play(0);
		// Shuffle is off and repeat still ALL_TRACKS, so previous from track 0 wraps to the last
		// title.
		click(R.id.prev);
		assertEquals(titles[titles.length - 1], audio.getCurrentItem().title);
		menu(R.id.repeat_mode_off);
		click(R.id.next);
		assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
	}

	private Dialog trackInfo(int index) throws Exception {
		contextMenu(index, app.getString(R.string.audio_context_menu_track_info));
		// The tags are read in the background, behind a progress dialog.
		for (int i = 0; i < 2000 && !(ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
			// Up to 2000 passes of 10 ms, about 20 seconds; the loop ends early once the latest
			// dialog is showing and has a title_text view, which the progress dialog lacks.
			Thread.sleep(10);
			idle();
		}
		// If the wait ran out, this is whatever dialog came last, and the caller's checks fail.
		return ShadowDialog.getLatestDialog();
	}

	private String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoFromTheContextMenu() throws Exception {
		String[] files = app.getResources().getStringArray(array("files"));
		// Tags are keyed by the source Host.asset builds, the asset@offset string, so the app
		// opening the same asset finds them.
		DataSource tagged = host.asset(screen + "/" + files[0]);
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		launch();

		Dialog dialog = trackInfo(0);
		assertEquals("The Band", dialogText(dialog, R.id.artist_text));
		assertEquals("The Album", dialogText(dialog, R.id.album_text));
		assertEquals("1999", dialogText(dialog, R.id.year_text));
		assertEquals(descriptions[0], dialogText(dialog, R.id.description_text));
		// Robolectric prepares a managed dialog only when it creates it: a new screen shows the next.
		launch();
		dialog = trackInfo(1);
		// The second screen shows track 1's own title, so the dialog was prepared anew.
		assertEquals(titles[1], dialogText(dialog, R.id.title_text));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() throws Exception {
		AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
		// Write-settings is refused first, so choosing the ringtone item only shows the permission
		// request and sets nothing.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		launch();
		contextMenu(0, app.getString(R.string.audio_context_menu_ringtone));
		assertEquals(app.getString(R.string.write_settings_permission_request), dialogText(ShadowDialog.getLatestDialog(), android.R.id.message));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		int[] labels = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
		// What the media store's new entries are written with, by id.
		ByteArrayOutputStream[] copies = new ByteArrayOutputStream[types.length + 1];
		// Index 0 stays unused so ids 1 to 3 index the array directly; the test expects the three
		// sets to write to those ids.
		for (int id = 1; id < copies.length; id++) {
			copies[id] = new ByteArrayOutputStream();
			shadowOf(app.getContentResolver()).registerOutputStream(
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), copies[id]);
		}
		String[] files = app.getResources().getStringArray(array("files"));
		InputStream track = app.getAssets().open(screen + "/" + files[1]);
		// Reads the track whole to compare it with what each new media entry receives.
		byte[] bytes = new byte[track.available()];
		track.read(bytes);
		for (int i = 0; i < types.length; i++) {
			contextMenu(1, app.getString(labels[i]));
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
			// The id at the end of each new default sound's URI picks the stream it was written
			// to, which must hold the asset's bytes.
			assertArrayEquals(bytes, copies[(int) ContentUris.parseId(sound)].toByteArray());
		}
	}

	@Test
	public void share() throws Exception {
		launch();
		// The row's share item sends text naming that row's title, index 1.
		contextMenu(1, app.getString(R.string.audio_context_menu_share));
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(titles[1]));

		play(0);
		menu(R.id.share);
		// getNextStartedActivity took the first intent off the queue, so this read sees only the
		// options-menu share of the playing track, index 0.
		shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(titles[0]));
	}
}
