/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread. Each outcome is reported as a local broadcast, and the latest PlaylistStatus is written
 * to private shared preferences so other components can read it through getStatus without holding
 * the service. A load reads a file through a PlaylistLoader and keeps the result only if it is
 * within the allowed age. An expand builds a new playlist from the static currentPlaylist plus
 * four string-array resources, and a save writes currentPlaylist to a file. Expand and save both
 * depend on currentPlaylist, so a successful load or a setCurrentPlaylist call must come first.
 * Cancel requests act on the main thread, flagging the running loader or expander, and the worker
 * checks those flags once the job returns.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// ---------------------------------------------------
// This IntentService loads, expands and saves playlists in the background,
// keeping its current status in shared preferences.

public class Audio219407_PlaylistManager extends IntentService {
	
	// Class members //////////////////////////////////////////////////////////////

	// Constants - fields
	private final static String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager.";
	/**
	 * Intent actions this service accepts; callers start the service with one of these set as the
	 * action.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Result actions sent only through LocalBroadcastManager, so receivers must register with the
	 * local manager to get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_STREAMS_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_STATION_NAMES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_STREAM_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Drops the trailing dot from ACTION_PREFIX, giving
	 * "com.galrotia.lagunatallengkapoffline.Audio219407.PlaylistManager" as the preferences file
	 * name.
	 */
	private static final String PREFERENCES_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * Key in the preferences file that holds the PlaylistStatus enum name.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and is shared
	 * with getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread. Nothing shown ever sets it back to false, so every later LOAD or
	 * EXPAND handled by this instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept as fields so onStartCommand and onDestroy can reach the job the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	// Constructor ////////////////////////////////////////////////////////////////

	public Audio219407_PlaylistManager() {
		super("Audio219407_PlaylistManager");
	}

	// Static Methods /////////////////////////////////////////////////////////////

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createIntent(Context context, String langFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219407_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, langFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist; 
	}
		
	/**
	 * Works without a running service because it reads only the persisted value. It returns
	 * UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			 String state = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			 status = PlaylistStatus.valueOf(state);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// IntentService Overrides ////////////////////////////////////////////////////

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once even while the worker is busy. The cancel intent is still passed to super and
		// reaches onHandleIntent, which does nothing with it.
		String action = intent == null ? null : intent.getAction();
		if (intent != null && ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while SAVING, so a write in progress is
		// not flagged as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86400000 ms) applies only when the extra is absent;
				// createIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns because a cancel can arrive
					// at any time during it.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// With successful load, broadcast the playlist id
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// No usable cached playlist - report the status it ended with
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Reading the static once into a local keeps the base fixed even if
				// setCurrentPlaylist is called during the expansion.
				Playlist base = currentPlaylist; // playlist that this one will be based on
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);		
				} else {
					String playlistId = base.id;
					// 0 is not a valid resource id, so getStringArray throws for any array extra
					// that is missing; callers must supply all four.
					int defaultResId = 0;
					int streamsResId = intent.getIntExtra(EXTRA_STREAMS_RES_ID, defaultResId);
					int stationNamesResId = intent.getIntExtra(EXTRA_STATION_NAMES_RES_ID, defaultResId);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, defaultResId);
					int streamTypesResId = intent.getIntExtra(EXTRA_STREAM_TYPES_RES_ID, defaultResId);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set to true and a non-empty filename. A null filename
					// passes this test, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								String[] streams = resources.getStringArray(streamsResId);
								String[] stationNames = resources.getStringArray(stationNamesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] streamTypes = resources.getStringArray(streamTypesResId);
								// The expander takes the base playlist's playback state before the
								// resource arrays are expanded.
								expander.position = base.position;
								expander.playOrder = base.playOrder;
								expander.currentEntry = base.currentEntry;
								expander.repeatMode = base.repeatMode;
								playlist = expander.expand(streams, stationNames, descriptions, streamTypes).build();
							}
						}
					}
					// Checked before the result so that a cancelled expansion is never published,
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expansion before the broadcast goes out
						// and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, moving status on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING); 
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static currentPlaylist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand - see above.
			}
		}
	}

	// Private Methods ////////////////////////////////////////////////////////////

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent loading does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - loader.timestamp;
					boolean isStale = false;
					// A timestamp in the future counts as stale. Example: with a maxAge of
					// 86400000 and a timestamp 25 h ago, age is 90000000 and the file is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						isStale = true;
					}
					if (isStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh file yields a playlist. A stale one returns null, and the
						// caller then broadcasts NOT_LOADED with status STALE.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The shared loader field is reused here and replaces any loader left from an earlier
			// load, which is why onDestroy checks for SAVING before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the playlist or filename is missing or empty, or when the write threw an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The in-memory field supplies the status extra in broadcasts. commit writes synchronously on
	 * the worker thread, so a getStatus call made after a broadcast already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The EXTRA_STATUS value is the current status field, so callers set the error status first.
	 * Null filename or playlist id extras are left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
