/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Every status change is kept in a
 * volatile field and also written to private shared preferences, so the static helpers can read
 * the status from any context without a service instance. The working playlist lives in a static
 * field shared with callers: LOAD and EXPAND replace it on success, and EXPAND and SAVE act on
 * whatever it holds, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the running loader or expander
 * instead of waiting behind queued work.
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

public class Audio219385_PlaylistManager extends IntentService {
	/**
	 * The prefs file and key hold the name of the last status set, and getStatus reads it back
	 * with valueOf.
	 */
	private static final String PREFS_FILE = "com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager";
	private static final String PREFS_STATUS_KEY = "STATUS";
	private static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219385.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	   
    /**
     * Static, so it is shared by every instance of this service and by the static accessors; it is
     * replaced only by a successful LOAD or EXPAND, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true in the code here, so once set it stays set for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    public Audio219385_PlaylistManager() {
    	super("Audio219385_PlaylistManager");
    }
    
    /**
     * A max age of 0 disables the age check in loadPlaylist; without this extra, onHandleIntent
     * would default to one day.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, c, Audio219385_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    	return intent;
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The time is read before load, so time spent loading is not counted in the age.
    			long now = System.currentTimeMillis();
    			loader.load(this, filename);
    			// A cancelled or failed load returns null. A cancel leaves the status; a failed
    			// load is marked ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long age = now - loader.timestamp;
    				// Example: timestamp 1000, now 6000, maxAge 3600000 gives age 5000, which is
    				// FRESH; a timestamp later than now gives a negative age, which is STALE
    				// unless maxAge is 0 or less.
    				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
    					playlist = loader.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
        		    	AudioService.onPlaylistLoaded(playlist);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException ex) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ex) {
    			ex.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that is not an enum
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
    	PlaylistStatus rv = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs =
    		ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_STATUS_KEY))
    		rv = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	return rv;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

  /**
   * Runs only on this service's worker thread.
   */
    private void savePlaylist(Playlist playlist, String filename) {	
    	// An empty or null filename, or no playlist, fails at once, without passing through
    	// SAVING.
    	if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing loader here lets onDestroy see the save loader, which it leaves alone while
		// the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			// SAVED is committed before the broadcast, so a receiver that calls getStatus sees
			// SAVED.
			setStatus(PlaylistStatus.SAVED);	
			Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		broadcastManager.sendBroadcast(intent);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
    }
      
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
	   		if (editor != null) {
	   			editor.putString(PREFS_STATUS_KEY, status.name());
	   			// commit writes synchronously, so the status is stored before any broadcast that
	   			// follows this call.
	   			editor.commit();
	   		}
    	}
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
   /**
    * @param filename may be null to indicate failure to expand
    */
    private void broadcastError(String filename, String originalPlaylistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (originalPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, originalPlaylistId);
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Terminate any ongoing processes gracefully
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while SAVING, so an in-progress save is not cut short; loads
		// are cancelled by setting their state directly.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {	
		if (intent == null)
			return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename is checked, so even a bad request passes
			// through LOADING on its way to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A cancel seen after the load overrides whatever status loadPlaylist set, turning it
			// into CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent notificationIntent = new Intent();
		    		notificationIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		// The static field is updated before the broadcast, so receivers calling
		    		// getCurrentPlaylist get the new playlist.
		    		currentPlaylist = playlist;
		    		notificationIntent.putExtra(EXTRA_FILENAME, filename);
		    		notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(notificationIntent);   			
				}
			} else {
				Intent errorIntent = new Intent();
				errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				errorIntent.putExtra(EXTRA_STATUS, status.name());
				errorIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(errorIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// A local copy keeps the whole expansion working on one playlist even if
			// setCurrentPlaylist replaces the static field meanwhile.
			Playlist currentPlaylist = Audio219385_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				String originalId = currentPlaylist.id;
				Resources res = getResources();
				// All four resource ids must be supplied; a missing one defaults to 0, which is
				// not a valid resource id, and getStringArray then throws.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty name; a null name passes this test and is
				// then rejected in savePlaylist with ERROR_SAVING.
				boolean save = (!"".equals(saveFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null && res != null) {
					expander = new Playlist.PlaylistExpander(
							currentPlaylist.id, currentPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
 						// Position, play order, current entry and repeat mode are copied so the
 						// expanded playlist keeps the playback state of the one it replaces.
 						expander.position = currentPlaylist.position;
						expander.playOrder = currentPlaylist.playOrder;
						expander.currentEntry = currentPlaylist.currentEntry;
						expander.repeatMode = currentPlaylist.repeatMode;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build(); 
					}
				}
				// Cancellation is checked after expand returns and before its result is published
				// or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told first, then the static field is replaced and the
					// broadcast sent, so receivers see the expanded playlist.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent notificationIntent = new Intent();
			    		notificationIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    		notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		Audio219385_PlaylistManager.currentPlaylist = playlist;
			    		notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(notificationIntent);				
					}
					// The save runs after the EXPANDED broadcast, so receivers get EXPANDED and
					// then either SAVED or ERROR.
					if (save)
						savePlaylist(playlist, saveFilename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalId);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
		}
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handling CANCEL here, on the main thread, makes it take effect while the worker is
			// still busy; the intent still goes to super and is queued, and onHandleIntent then
			// ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
