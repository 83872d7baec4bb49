/*
 * Runs playlist work in the background as an IntentService: it loads a playlist from a file,
 * expands the currently loaded playlist from string-array resources, and saves it. Queued intents
 * are handled one at a time on the worker thread. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so static checks such as isLoading can read progress
 * from any ContextWrapper. Outcomes go out as local broadcasts carrying the filename, playlist id
 * or status. The current playlist sits in a static field shared with callers and is also handed to
 * AudioService, while a cancel intent caught in onStartCommand flags the running loader or
 * expander.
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

public class Audio219380_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager.";
	private static final String KEY_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager.";
	
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST_TASK = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String EXTRA_FILENAME = KEY_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = KEY_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = KEY_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = KEY_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = KEY_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String SHARED_PREFS_NAME = "com.galrotia.lagunatallengkapoffline.Audio219380.PlaylistManager";
	private static final String SHARED_PREFS_STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Mirrors the last status written by setStatus; broadcasts read it for EXTRA_STATUS. It starts
	 * as UNKNOWN in each new instance even when the preferences still hold an older value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is what getLoadedPlaylist returns; the
	 * expand and save actions read their input from it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	
	public Audio219380_PlaylistManager() {
		super("Audio219380_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a load started this way never
	 * ends STALE; the 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String uri) {
		Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio219380_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, uri);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Reads the persisted status name, giving UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains(SHARED_PREFS_STATUS_KEY)) {
				result = PlaylistStatus.valueOf(sharedPreferences.getString(
						SHARED_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * commit writes synchronously, so the stored status is current before the next step or
	 * broadcast happens.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(SHARED_PREFS_STATUS_KEY, value.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expansion may be
	 * followed by a save.
	 */
	static boolean isLoading(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus s = getStatus(cw);
		if(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus s = getStatus(cw);
		if(s == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	static boolean isSaving(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus s = getStatus(cw);
		if(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING)
			result = true;
		return result;
	}
	
	/**
	 * Receivers tell failures apart by the current status in the extra, e.g. ERROR_LOADING or
	 * CANCELLED_EXPANDING; filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ERROR_BROADCAST_ACTION);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns a playlist only when the loader neither was cancelled nor failed and the file is
	 * young enough; otherwise it returns null with status NOT_FOUND, ERROR_LOADING or STALE, or
	 * unchanged on cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if(fileStore != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				
				// If the loader was cancelled or failed, the result stays null. A cancel leaves the
				// status set by the caller; a failure sets ERROR_LOADING.
				if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
					long age = now - fileStore.timestamp;
					
					// E.g. maxAge 86400000 and a timestamp 90000000 ms before now gives age above
					// the limit, so STALE and null; a timestamp in the future (negative age) is
					// also STALE.
					if(maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
						// too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// not too old
						result = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it and
						// broadcasts.
						AudioService.onPlaylistLoaded(result);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast; otherwise the
	 * outcome is SAVED plus a saved broadcast, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
    	setStatus(PlaylistStatus.SAVING);

    	// Replacing fileStore lets a cancel reach the saver; onDestroy leaves it alone while
    	// status is SAVING.
    	fileStore = new Playlist.PlaylistLoader(playlist);
		if(fileStore != null) {
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent i = new Intent();
				i.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, filename);	
				broadcastManager.sendBroadcast(i);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is used only when the extra is missing.
				long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 24 hours
				Playlist p = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					p = loadPlaylist(filename, age);

					// Any of the three cancel flags turns the outcome into CANCELLED_LOADING,
					// overriding whatever status loadPlaylist set.
					if(!cancelled && 
							(fileStore == null || !fileStore.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if(p != null) {
							Intent i = new Intent();
							i.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = p;
							i.putExtra(EXTRA_FILENAME, filename);	
							i.putExtra(EXTRA_PLAYLIST_ID, p.id);	
							broadcastManager.sendBroadcast(i);
						}
						else {
							Intent i = new Intent();
							i.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// A null result carries its reason here, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());	
							i.putExtra(EXTRA_FILENAME, filename);	
							broadcastManager.sendBroadcast(i);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String id = null;
				// Expansion builds on the playlist from an earlier load; with none, status becomes
				// ERROR_EXPANDING and the error broadcast carries no id.
				Playlist current = loadedPlaylist;
				
				if(current != null) {
					id = current.id;
					
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					Playlist p = null;

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					boolean save = false;
					
					// Only a non-empty filename enables saving; a missing (null) filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					if(!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if(current != null) {
						Resources r = getResources();
						
						if(r != null) {
							// expand
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							if(expander != null) {
								String[] files = r.getStringArray(filesId);
								String[] titles = r.getStringArray(titlesId);
								String[] descriptions = r.getStringArray(descriptionsId);
								String[] trackTypes = r.getStringArray(trackTypesId);
								// Copies playback state so the expanded playlist keeps the
								// listener's position, order, current entry and repeat mode.
								expander.position = current.position;

								expander.playOrder = current.playOrder;
								expander.currentEntry = current.currentEntry;
								expander.repeatMode = current.repeatMode;
								
								p = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// With no Resources the expander stays null and p stays null, which ends in
					// ERROR_EXPANDING rather than a cancel.
					if(expander == null || !expander.isCancelled())	{
						if(p != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist; loadedPlaylist is
							// replaced just below.
							AudioService.onPlaylistExpanded(p);
							
							if(p != null) {
								Intent i = new Intent();
								i.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaces the shared playlist before the broadcast, as in the
								// load branch.
								loadedPlaylist = p;
								i.putExtra(EXTRA_PLAYLIST_ID, p.id);	
								broadcastManager.sendBroadcast(i);
							}
							
							// Saving comes after the expanded broadcast, so status moves EXPANDED,
							// SAVING, then SAVED or ERROR_SAVING.
							if(save) {
								savePlaylist(p, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is currently shared; if none is loaded, savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = loadedPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
		}
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is busy. The cancel
		// intent is still passed to super and queued, but onHandleIntent has no branch for its
		// action.
		if(intent != null && ACTION_CANCEL_PLAYLIST_TASK.equals(intent.getAction())) {
			cancelled = true;
			if(fileStore != null) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must exist before any intent is handled; onCreate always runs before onStartCommand
    	// delivers work.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is marked
		// cancelled; any unfinished expansion is cancelled regardless of status.
		if(status != PlaylistStatus.SAVING) {
			if(fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
}
