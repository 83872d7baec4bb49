package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves the current playlist and reports its
 * progress through local broadcasts. The current playlist is held in a static
 * field and the status is kept in shared preferences so that clients can
 * query it at any time.
 */
public class Audio218134_PlaylistManager extends IntentService {
	// Loads/saves the playlist listing.
	private volatile Playlist.PlaylistLoader loader;
	// Expands the listing into full playlist items.
	private volatile Playlist.PlaylistExpander expander;
	// Manages broadcasting of updates.
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	// The playlist actions handled by this service.
	private static final String ACTION_LOAD_PLAYLIST = "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.action.CANCEL";
	// Flag that we've been cancelled.
	private volatile boolean cancelled;
	// The current playlist being processed.
	private static Playlist currentPlaylist;
	// The current status of the playlist.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio218134_PlaylistManager() {
		super("Audio218134_PlaylistManager");
	}

	/**
	 * Helper for load playlist action.
	 */
	static Intent createLoadIntent(Context receiver, String playlistUrl) {
		Intent pli = new Intent(ACTION_LOAD_PLAYLIST, null, receiver, Audio218134_PlaylistManager.class);
		pli.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", playlistUrl);
		// A max age of 0 means any age is accepted; without this extra, onHandleIntent falls back
		// to 86400000 ms, one day.
		pli.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return pli;
	}

	/**
	 * Attempts to load the given playlist listing.
	 *
	 * @param playlistUrl
	 *            the file name of the playlist (listing of media items).
	 * @param maxAgeMillis
	 *            the maximum age of the playlist listing in milliseconds
	 *            (zero or less means no age limit).
	 * @return the loaded playlist, otherwise null.
	 */
	private Playlist loadPlaylist(String playlistUrl, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so age is measured from the start of the load; a timestamp
				// later than this gives a negative age and is treated as stale.
				long now = System.currentTimeMillis();
				loader.load(this, playlistUrl);
				// On cancel or failure the matching status is set and null is
				// returned.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Was canceled.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and age 90000000, the listing is stale and null
					// is returned.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						// Valid playlist.
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
					else {
						// Stale playlist.
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the current status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper receiver) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// Must match the preferences name used in setStatus.
		SharedPreferences sp = receiver.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus name.
				ps = PlaylistStatus.valueOf(status);
			}
		}
		return ps;
	}

	public static String getActionPrefix() {
		return "com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Attempts to save the given playlist.
	 *
	 * @param p
	 *            the playlist to save.
	 * @param playlistUrl
	 *            the file name of the playlist (listing of media items).
	 */
	private void savePlaylist(Playlist p, String playlistUrl) {
		// A null or empty file name, or no playlist, ends in ERROR_SAVING and an error broadcast.
		if (p != null && playlistUrl != null && !"".equals(playlistUrl)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistUrl);
				// The status is committed before the broadcast, so receivers calling getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				// Tell any interested parties that the playlist has been saved.
				Intent si = new Intent();
				si.setAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_SAVED");
				si.addCategory(Intent.CATEGORY_DEFAULT);
				si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", playlistUrl);
				broadcastManager.sendBroadcast(si);
				return;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistUrl, null);
	}

	/**
	 * Sets the current status of the playlist.
	 */
	private void setStatus(PlaylistStatus sts) {
		status = sts;
		SharedPreferences sp = getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString("STATUS", sts.name());
				// commit writes synchronously, so the status is visible to getStatus once this
				// returns.
				e.commit();
			}
		}
	}

	/**
	 * Broadcast an error message.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent si = new Intent();
		si.setAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.ERROR");
		si.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers set the error status first.
		si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(si);
	}

	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true if the playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper receiver) {
		return (getStatus(receiver) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is currently being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper receiver) {
		PlaylistStatus s = getStatus(receiver);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is currently being saved or expanded.
	 */
	static boolean isSaving(ContextWrapper receiver) {
		PlaylistStatus s = getStatus(receiver);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Halt all processing if possible.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles receiving an intent with the given action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String playlistUrl = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");
			final long maxAge = intent.getLongExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (playlistUrl == null || "".equals(playlistUrl)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistUrl, null);
				return;
			}
			// Load.

			Playlist playlist = loadPlaylist(playlistUrl, maxAge);

			// Also catches a cancel that arrived on the main thread while loadPlaylist was
			// running.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistUrl, null);
				return;
			}

			if (playlist != null) {
				// Successful load.
				if (playlist != null) {
					Intent si = new Intent();
					si.setAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_LOADED");
					si.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced only on a successful load.
					currentPlaylist = playlist;
					si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", playlistUrl);
					si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(si);
				}
			}
			else {
				// Failed to load for some reason.
				Intent si = new Intent();
				si.setAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				si.addCategory(Intent.CATEGORY_DEFAULT);
				// Here the status is STALE, NOT_FOUND or ERROR_LOADING, including after a
				// failed load.
				si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS", status.name());
				si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", playlistUrl);
				broadcastManager.sendBroadcast(si);
			}

		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist p = null;

			// Local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
			// expansion.
			final Playlist currentPlaylist_local = currentPlaylist;

			if (currentPlaylist_local != null) {
				final String playlistId = currentPlaylist_local.id;

				// All four resource IDs must be supplied; a missing one reads as 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String playlistUrl = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null file name with the flag set still saves, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(playlistUrl) && intent.getBooleanExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist_local.id);
					return;
				}
				else if (currentPlaylist_local != null) {
					Resources resources = getResources();
					if (resources != null) {

						expander = new Playlist.PlaylistExpander(currentPlaylist_local.id, currentPlaylist_local.name);

						if (expander != null) {
							final String[] fileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.position = currentPlaylist_local.position;
							expander.playOrder = currentPlaylist_local.playOrder;
							expander.currentEntry = currentPlaylist_local.currentEntry;
							expander.repeatMode = currentPlaylist_local.repeatMode;
							p = expander.expand(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Need to check expander because it might be null, causing a null pointer exception.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist, which also replaces the current one just
					// below.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent si = new Intent();
						si.setAction("com.galrotia.lagunatallengkapoffline.Audio218134.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						si.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						si.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", p.id);
						broadcastManager.sendBroadcast(si);
					}
					// Runs after the expanded broadcast, so the status moves on from EXPANDED to
					// SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)	{
						savePlaylist(p, playlistUrl);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}

		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlist = currentPlaylist;
			final String playlistUrl = intent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, playlistUrl);

		}
		else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent is passed straight to the superclass.
			return super.onStartCommand(intent, flags, startId);
		}
		String action = intent.getAction();

		// This a special case because it happens outside the regular workflow.
		if (ACTION_CANCEL_PLAYLIST.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			// Stopping triggers onDestroy, which cancels whatever is still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
