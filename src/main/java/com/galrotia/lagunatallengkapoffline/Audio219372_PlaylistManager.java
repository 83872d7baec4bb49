/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Progress is kept in the status field and also
 * written to SharedPreferences, so the static helpers can read it from other components without a
 * service instance. The static currentPlaylist links the actions: LOAD sets it, EXPAND reads it as
 * the index and then replaces it, and SAVE writes it out. EXPAND and SAVE therefore need an
 * earlier LOAD or setCurrentPlaylist call. A CANCEL intent is handled in onStartCommand on the
 * main thread: it sets flags and loader or expander state, which the worker checks after each
 * step.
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

public class Audio219372_PlaylistManager extends IntentService 
{

	private static final String ACTION_LOAD =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.LOAD";

	private static final String EXTRA_FILENAME =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_CANCEL =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_EXPAND =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.EXPAND";


	/**
	 * Created in onCreate; every success, not-loaded and error broadcast goes through it, so
	 * receivers must register with the same LocalBroadcastManager.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches test it before
	 * reporting a result.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private static final String EXTRA_PLAYLIST_ID =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";

	private static final String ACTION_SAVE =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.action.SAVE";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SHOULD_SAVE_AFTER_EXPANDING =
			"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_ERROR =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager.broadcast.ERROR";
	
	private static final String PREFERENCES_NAME =
			"com.galrotia.lagunatallengkapoffline.Audio219372.PlaylistManager";

	private static final String PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

	public static String getKeyPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * Static, so the playlist outlives each service instance; IntentService stops itself once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	
	public Audio219372_PlaylistManager() {
		super("Audio219372_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
	 * onHandleIntent applies only to LOAD intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =
				new Intent(ACTION_LOAD, null, context, Audio219372_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on cancellation, loader failure, a stale file, a missing file or an
	 * IOException, and sets a matching status in every case except cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}

		Playlist p = null;
		try {
			// The time is taken before loading, so time spent in load does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// On cancellation the status is left at LOADING, on failure it becomes ERROR_LOADING,
			// and onHandleIntent then decides which broadcast to send.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (!playlistLoader.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			}
			// With maxAge 86,400,000 (one day) and a timestamp two days old, age is 172,800,000,
			// which exceeds maxAge, so the result is STALE. A timestamp in the future gives a
			// negative age and is also treated as stale.
			long age = now - playlistLoader.timestamp;
			if (maxAge > 0L && (age < 0 || age > maxAge)) {
				updateStatus(PlaylistStatus.STALE);
				return null;
			}
			p = playlistLoader.getPlaylist(this);
			updateStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before onHandleIntent sends the LOADED broadcast.
			AudioService.onPlaylistLoaded(p);
		} catch (FileNotFoundException e) {
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Stored values come only from updateStatus using
	 * name(), so valueOf gets them back as enum constants.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		if (sp != null) {
			if (sp.contains(PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS)) {
				String statusString = sp.getString(PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
				retval = PlaylistStatus.valueOf(statusString);
			}
		}
		return retval;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so callers outside the
	 * running service see the latest committed state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean retval = false;
		if (readStatus(context) == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		return retval;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean retval = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		return retval;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean retval = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			retval = true;
		}
		return retval;
	}

	/**
	 * A null playlist or a null or empty filename skips the save. That case, and an IOException,
	 * both end in ERROR_SAVING and an error broadcast that carries fileOut. Success ends in SAVED
	 * and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist p, String fileOut) {
		boolean success = true;
		if (p == null || fileOut == null || "".equals(fileOut)) {
			success = false;
		} else {
			updateStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			} else {
				try {
					playlistLoader.save(this, fileOut);
					updateStatus(PlaylistStatus.SAVED);
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(EXTRA_FILENAME, fileOut);
					broadcastManager.sendBroadcast(messageIntent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileOut, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus on another thread sees the new value once this
	 * method returns.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(PREFERENCES_KEY_PLAYLIST_MANAGER_STATUS, newStatus.name());
				e.commit();
			}
		}
	}

	/**
	 * The current status name goes with the broadcast so receivers know which stage failed.
	 * Filename and id are added only when they are not null.
	 */
	private void broadcastError(String fileIn, String playlistId) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(BROADCAST_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileIn != null) {
			messageIntent.putExtra(EXTRA_FILENAME, fileIn);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// to broadcast
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while SAVING, so a save in progress is left to finish. Loads
		// and expansions that are running or pending are cancelled.
		if (this.status != PlaylistStatus.SAVING 
				&& this.playlistLoader != null 
				&& (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.playlistExpander != null 
				&& (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String fileIn = intent.getStringExtra(EXTRA_FILENAME);
				// One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000), used only when the
				// extra is missing.
				long maxAge =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // 1
																							// day
				Playlist p = null;
				// A null or empty filename never reaches loadPlaylist; it is reported as
				// ERROR_LOADING and the method returns.
				if (fileIn != null && !"".equals(fileIn)) {
					p = loadPlaylist(fileIn, maxAge);
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileIn, null);
					return;
				}
				// Cancellation is checked before the result. A playlist that loaded while a cancel
				// was flagged is still reported as CANCELLED_LOADING, and currentPlaylist is not
				// updated.
				if (this.cancelled
						|| (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileIn, null);
				} else if (p != null) {
					if (p != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						messageIntent.putExtra(EXTRA_FILENAME, fileIn);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
				} else {
					Intent messageIntent = new Intent();
					messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING, all set by loadPlaylist.
					messageIntent.putExtra(EXTRA_STATUS, status.name());
					messageIntent.putExtra(EXTRA_FILENAME, fileIn);
					broadcastManager.sendBroadcast(messageIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist p = null;
				// The expansion builds on the playlist left by an earlier LOAD. With none present
				// it fails at once with ERROR_EXPANDING and no playlist id.
				Playlist indexPlaylist = currentPlaylist;
				boolean saveAfterExpanding = false;
				String fileOut = "";
				if (indexPlaylist != null) {
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileOut = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this test, because "".equals(null) is false. A
					// requested save then fails in savePlaylist with ERROR_SAVING.
					if (!"".equals(fileOut)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SHOULD_SAVE_AFTER_EXPANDING, false);
					}
					if (this.cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, indexPlaylist.id);
						return;
					} else {
						if (indexPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								playlistExpander = new Playlist.PlaylistExpander(indexPlaylist.id, indexPlaylist.name);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									// The playback state is copied from the index playlist, so the
									// expanded playlist keeps its position, order, current entry
									// and repeat mode.
									playlistExpander.position = indexPlaylist.position;
									playlistExpander.playOrder = indexPlaylist.playOrder;
									playlistExpander.currentEntry = indexPlaylist.currentEntry;
									playlistExpander.repeatMode = indexPlaylist.repeatMode;
									p = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Expander cancellation, for example from a CANCEL intent during expand, takes
				// precedence over any result.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, indexPlaylist.id);
				} else if (p != null) {
					updateStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which currentPlaylist also becomes
					// below.
					AudioService.onPlaylistExpanded(p);
					if (p != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(messageIntent);
					}
					// The save runs after the EXPANDED broadcast, so the status moves EXPANDED,
					// then SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(p, fileOut);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, indexPlaylist.id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever currentPlaylist holds. If it is null, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				final String fileOut = intent.getStringExtra(EXTRA_FILENAME); 
				savePlaylist(p, fileOut);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL can reach a LOAD or
	 * EXPAND already running on the worker thread. The CANCEL intent itself still reaches
	 * onHandleIntent, where it does nothing. stopSelf then leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
