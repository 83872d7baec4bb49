/*
 * Loads, expands and saves a single shared Playlist on the IntentService worker thread, driven by
 * LOAD, EXPAND, SAVE and CANCEL action intents, and reports each outcome through local broadcasts.
 * Every step records a PlaylistStatus both in a volatile field and in SharedPreferences, so other
 * components can query progress through the static helpers without binding to the service. LOAD
 * fills the static currentPlaylist, EXPAND reads and replaces it, and SAVE writes it out, so
 * EXPAND and SAVE rely on an earlier successful LOAD or setCurrentPlaylist call. CANCEL is acted
 * on in onStartCommand on the main thread, where it flags the running loader or expander instead
 * of waiting in the intent queue.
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

public class Audio219399_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = 
			"com.galrotia.lagunatallengkapoffline.Audio219399.PlaylistManager"; 

	// Extras use a prefix without the class number
	private static final String EXTRA_PREFIX = 
			"com.galrotia.lagunatallengkapoffline.PlaylistManager"; 

	/**
	 * Action and broadcast names start with PACKAGE_PREFIX while extra keys start with
	 * EXTRA_PREFIX, so senders and receivers must use these constants rather than rebuilding the
	 * strings.
	 */
	static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING"; 
	static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

	/**
	 * The preferences file holds only the STATUS key, written by setStatus and read by readStatus.
	 */
	private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX;
	private static final String PREF_NAME_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each intent and each service instance within the process; it is
	 * written by LOAD, EXPAND and setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Shared by loading and saving; onDestroy checks status so that a save in progress is not
	 * cancelled through this field.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent and never cleared here, so any LOAD or EXPAND handled later by the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	public Audio219399_PlaylistManager() {
		super("Audio219399_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context caller, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, caller, Audio219399_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, finds a stale file, finds no file, or hits
	 * an IO error. For cancel, the status is left at LOADING; hasFailed sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist playlist = null;

		// Create a playlist loader
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null) {
			return playlist;
		}
		
		try {
			// The time is taken before reading, so the time spent loading is not added to the
			// playlist's age.
			long timeNow = System.currentTimeMillis();
			// Try to load the existing playlist
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Cancelled or error
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long playlistAge = timeNow - loader.timestamp;
			// Example: with maxPlaylistAge 86400000 and a file stamped 90000000 ms before timeNow,
			// the age exceeds the limit, so the status becomes STALE and null is returned; a
			// timestamp in the future gives a negative age and is also STALE.
			if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
				// The playlist is too old
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = loader.getPlaylist(this);
				// It is fresh
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist before onHandleIntent broadcasts it or stores it
				// as currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// Not found
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			// Error
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value so any component can check progress; returns UNKNOWN when the key
	 * is absent, and valueOf throws IllegalArgumentException if the stored string is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxt) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = ctxt.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && 
				pref.contains(PREF_NAME_STATUS)) {
			String prefVal = pref.getString(PREF_NAME_STATUS, status.name());
			status = PlaylistStatus.valueOf(prefVal);
		}
		return status;
	}
	
	/**
	 * Includes the trailing dot, so it matches the start of every action and broadcast name
	 * defined above.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX + ".";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }
    
	/**
	 * Rejects a missing playlist or filename before reporting SAVING; on success it reports SAVED
	 * and broadcasts the filename, and on failure it reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist current, String filename) {
		if (current == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set save status
		setStatus(PlaylistStatus.SAVING);

		// Do the saving
		loader = new Playlist.PlaylistLoader(current);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast
			Intent result = new Intent();
			result.setAction(BROADCAST_PLAYLIST_SAVED);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(result);
		} catch (IOException e) {
			// Error
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * commit writes synchronously, so the persisted status already matches by the time any
	 * following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		SharedPreferences pref = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_STATUS, stat.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers set the failure status first, as
	 * every caller here does.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(result);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Callers can use this to avoid starting a LOAD or EXPAND while another one is still queued or
	 * running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxt) {
		PlaylistStatus status = readStatus(ctxt);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here so that it exists before onHandleIntent or any broadcast helper runs.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// While SAVING, the loader is left running so that the file write can finish; the expander
    	// is cancelled in any state.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null && (loader.isPending() || loader.isRunning())) {
	    		// Cancel it
	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		// Cancel it
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		// Set load status
    		setStatus(PlaylistStatus.LOADING);

    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// The default is 86400000 ms (24 × 60 × 60 × 1000), or one day.
    		long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);

    		if (filename == null || "".equals(filename)) {
    			// Error
    			setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// Try to load the current playlist
    		Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
    		
    		// A cancelled expander left over from an earlier EXPAND in this instance also makes
    		// the load count as cancelled.
    		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    			// Cancelled
    			setStatus(PlaylistStatus.CANCELLED_LOADING);
    			broadcastError(filename, null);
    			return;
    		}
    		
    		// The status sent here may be STALE, NOT_FOUND or ERROR_LOADING, also after a failed
    		// load.
    		if (playlist == null) {
    			// Broadcast
    			Intent result = new Intent();
    			result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    			result.addCategory(Intent.CATEGORY_DEFAULT);
    			result.putExtra(EXTRA_STATUS, status.name());
    			result.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(result);
    			return;
    		}
    		if (playlist != null) {
    			// Broadcast
    			Intent result = new Intent();
    			result.setAction(BROADCAST_PLAYLIST_LOADED);
    			result.addCategory(Intent.CATEGORY_DEFAULT);
    			// Set the global playlist
    			setCurrentPlaylist(playlist);
    			// Let the callers know
    			result.putExtra(EXTRA_FILENAME, filename);
    			// Receivers get the id in the broadcast and can fetch the playlist itself with
    			// getCurrentPlaylist.
    			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			broadcastManager.sendBroadcast(result);
    		}
    	} else if (ACTION_EXPAND.equals(action)) {
    		// Set expand status
    		setStatus(PlaylistStatus.EXPANDING);

    		Playlist playlist = currentPlaylist;
    		String playlistId = null;
    		if (playlist == null) {
    			// Error
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
    			return;
    		} else {
    			playlistId = playlist.id;
    		}
    		
    		// Each id must name a string-array resource, because getStringArray is called on all
    		// four without a fallback for the default 0.
    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		boolean saveAfterExpanding = false;
    		// A null filename passes this test, so it can still request a save, which savePlaylist
    		// then rejects with ERROR_SAVING.
    		if (!"".equals(filename)) {
    			saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}

    		// Checked before any resources are read, so a cancel that arrived earlier skips the
    		// expansion.
    		if (cancelled) {
    			// Cancelled
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlist.id);
    			playlist = null;
    			return;
    		} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
	    			// Create the expander
	    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	    			if (expander != null) {
	    				// Set the streams
	    				String[] streams = res.getStringArray(filesResId);
	    				// Set the titles
	    				String[] titles = res.getStringArray(titlesResId);
	    				// Set the descriptions
	    				String[] descriptions = res.getStringArray(descriptionsResId);
	    				// Set the types
	    				String[] types = res.getStringArray(trackTypesResId);
	    				// These fields are copied so the expanded playlist keeps the loaded
	    				// playlist's playback state.
	    				expander.position = playlist.position;
	    				expander.playOrder = playlist.playOrder;
	    				expander.currentEntry = playlist.currentEntry;
	    				expander.repeatMode = playlist.repeatMode;
	
	    				// The four arrays are passed in this order to expand, which receives them
	    				// as parallel per-track lists.
	    				playlist = expander.expand(streams, titles, descriptions, types).build();
	    			} else {
	    				playlist = null;
	    			}
				} else {
					playlist = null;
				}
    		}
    		
    		// Catches a cancel that arrived during expand; the partly built playlist is discarded
    		// and currentPlaylist keeps the loaded one.
    		if (expander != null && expander.isCancelled()) {
    			// Cancelled
    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}

    		// Order matters here: EXPANDED is stored, AudioService is told, then the new playlist
    		// replaces currentPlaylist and is broadcast, and only then can the optional save move
    		// the status to SAVING and then SAVED or ERROR_SAVING.
    		if (playlist != null) {
    			// Set expand status
    			setStatus(PlaylistStatus.EXPANDED);
    			// Notify the audio service
    			AudioService.onPlaylistExpanded(playlist);
    			// Broadcast
    			Intent result = null;
    			if (playlist != null) {
    				result = new Intent();
	    			result.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			result.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Set the global playlist
	    			setCurrentPlaylist(playlist);
	    			// Let the callers know
	    			result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        		broadcastManager.sendBroadcast(result);
    			}
    			// Save it
    			if (saveAfterExpanding) {
    				// Save it now
    				savePlaylist(playlist, filename);
    			}
    		} else {
    			// Error
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, playlistId);
    			return;
    		}
    	} else if (ACTION_SAVE.equals(action)) {
    		// Set save status
    		setStatus(PlaylistStatus.SAVING);
    		
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentPlaylist, filename);
    	} else if (ACTION_CANCEL.equals(action)) {
    		// Nothing to do
    		return;
    	}
	}

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that is already running; the CANCEL intent is still passed to super and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    	    	cancelled = true;
    	    	if (loader != null) {
    	    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	    	}
    	    	if (expander != null) {
    	    		expander.cancel();
    	    	}
    			// Stops the service without a start id, so onDestroy runs its own cancellation
    			// once the running intent returns.
    			stopSelf();
    		}
		}
    	return super.onStartCommand(intent, flags, startId);
    }

}
