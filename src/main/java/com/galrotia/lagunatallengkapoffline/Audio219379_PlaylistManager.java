/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It reports each
 * outcome by local broadcast and records a status in shared preferences. onHandleIntent dispatches
 * on the action: LOAD reads a file through Playlist.PlaylistLoader and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist. The static currentPlaylist is
 * shared between these actions, so EXPAND and SAVE work on whatever LOAD or an earlier EXPAND left
 * there. CANCEL is handled in onStartCommand on the main thread, setting flags the worker checks
 * after loading or expanding.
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

@SuppressWarnings("unused")
public class Audio219379_PlaylistManager extends IntentService {
	
	private final static String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private final static String BROADCAST_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_READY = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_IGNORED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	
	/**
	 * Holds the latest status written by setStatus. broadcastError reads it, so the error extra
	 * always carries the status set just before. It is volatile because onDestroy reads it on the
	 * main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Each request replaces these with a new instance. They are volatile so cancellation from
	 * onStartCommand or onDestroy on the main thread reaches the instance the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Only ever set to true, so once a cancel arrives, later LOAD and EXPAND requests handled by
	 * this same service instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty. EXPAND and
	 * SAVE read it; a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so any file that reads without
	 * failing is accepted. The one-day default in onHandleIntent applies only when this extra is
	 * absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Audio219379_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio219379_PlaylistManager() {
		super("Audio219379_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the read succeeds, is not cancelled and is fresh enough;
	 * otherwise returns null with a status set. Example: with maxAge 86,400,000 and a file stamped
	 * 90,000,000 ms before now, age exceeds maxAge, so STALE is set and null returned. A
	 * cancelled, non-failed load leaves the status at LOADING and returns null for the caller to
	 * handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		long maxAge = maxAgeMillisecs;
		long lastModified;

		if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
			try {
				// Taken before the read, so time spent loading does not add to the computed age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean hasFailed = playlistLoader.hasFailed();
				if (!hasFailed && !playlistLoader.isCancelled()) {
					lastModified = playlistLoader.timestamp;
					long age = now - lastModified;
					// A negative age means the timestamp lies in the future; that is also treated
					// as stale.
					if (maxAge > 0L  && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sends the ready broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (hasFailed) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	
	/**
	 * Reads the same preference file and key that setStatus writes. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences preferenceService = context.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager", MODE_PRIVATE);
		if (preferenceService != null && preferenceService.contains("STATUS")) {
			String statusName = preferenceService.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			currentStatus = PlaylistStatus.valueOf(statusName);
    	}
		return currentStatus;
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Audio219379_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return Audio219379_PlaylistManager.currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Only a successful save returns early with the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if ((playlistLoader = new Playlist.PlaylistLoader(playlist)) == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before any broadcast that
	 * follows and is visible to readStatus from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferenceService = getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219379.PlaylistManager", MODE_PRIVATE);
		if (preferenceService != null) {
			SharedPreferences.Editor preferenceEditor = preferenceService.edit();
			if (preferenceEditor != null) {
				preferenceEditor.putString("STATUS", status.name());
				preferenceEditor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the failing status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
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
	
	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so stopping the service does not interrupt a
		// write in progress.
		if (status != PlaylistStatus.SAVING 
		&& playlistLoader != null 
		&& (playlistLoader.isRunning() || playlistLoader.isPending())) 
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null 
		&& (playlistExpander.isRunning() || playlistExpander.isPending())) 
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day in milliseconds (86,400,000), used only when the extra is
				// missing.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after the read so a cancel that arrived during loading wins over the
				// load result. An expander left from an earlier cancelled EXPAND in this instance
				// also counts.
				if (cancelled
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_READY);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// Every null result without cancellation ends here, whether STALE, NOT_FOUND or
				// ERROR_LOADING, with the status telling them apart.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_IGNORED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist from an earlier LOAD or from setCurrentPlaylist; otherwise the
				// expand fails at once.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = oldPlaylist.id;
				// All four ids are read without checks, so callers must supply every one of them
				// for getStringArray to find the arrays.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename with the flag set still
				// passes, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !("".equals(filename)) && 
										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
				        if (playlistExpander != null) {
							String[] trackFiles = resources.getStringArray(filesId);
							String[] trackTitles = resources.getStringArray(titlesId);
							String[] trackDescriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);
							// Carries the playback state over so the expanded playlist keeps
							// it.
							playlistExpander.position = oldPlaylist.position;
							playlistExpander.playOrder = oldPlaylist.playOrder;
							playlistExpander.currentEntry = oldPlaylist.currentEntry;
							playlistExpander.repeatMode = oldPlaylist.repeatMode;
							expandedPlaylist = playlistExpander.expand(
									trackFiles, 
									trackTitles, 
									trackDescriptions, 
									trackTypes
									).build();
				        }
					}
				}
				
				// Checked after expand returns, so a cancel during expansion discards the result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before currentPlaylist is replaced
					// and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same worker thread before the next queued intent,
					// moving the status from EXPANDED to SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy. stopSelf then leads to onDestroy, which cancels again. The cancel
	 * intent is still passed to super and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;	
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
