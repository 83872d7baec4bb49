/*
 * Runs playlist loading, expansion and saving as queued requests on a background worker, and
 * reports each outcome to in-process receivers through local broadcasts. onHandleIntent dispatches
 * on the intent's action to loadPlaylist, the expander or savePlaylist. Each step records a
 * PlaylistStatus both in an instance field and in shared preferences, so the static helpers can
 * read progress from any context. A successful load or expansion replaces the static current
 * playlist that later expand and save requests work on, and AudioService is told of it. Cancel
 * requests are caught in onStartCommand, outside the queue, and flag the running loader or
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

/**
 * Requests are handled one at a time, in arrival order, on the IntentService worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what these
 * two threads share.
 */
public class Audio219366_PlaylistManager extends IntentService {

	
	private static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each ACTION_ string is a request handled in onHandleIntent, and each BROADCAST_ string is a
	 * result sent with CATEGORY_DEFAULT through the local broadcast manager.
	 */
	private static final String ACTION_LOAD = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_EXPAND = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_SAVE = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	
	private static final String ACTION_CANCEL = "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.action.CANCEL";
	
	/**
	 * Obtained in onCreate, so it exists before any request is handled; every broadcast goes
	 * through it and reaches only receivers registered in this app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	// Global variable for the Playlist that's currently loaded. Kept here so
	// it's available to other classes and activities.
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
	 * by onStartCommand and onDestroy to cancel; volatile makes the latest loader visible across
	 * both threads.
	 */
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never cleared, so once true, every later load or expand handled
	 * by this service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirror of the stored status; broadcastError and the not-loaded broadcast report this field,
	 * so setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Audio219366_PlaylistManager() {
        super("Audio219366_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent targeting this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio219366_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// With a maxAgeMillis value of zero, loadPlaylist returns whatever
		// is currently saved as the playlist file, however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }
    
    /**
     * Loads the named file and returns its playlist, or null with the status saying why:
     * ERROR_LOADING, STALE, NOT_FOUND, or LOADING left unchanged when the loader was cancelled. On
     * success it sets FRESH and hands the playlist to AudioService before returning.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
    	Playlist p = null;
    	
    	fileHandler = new Playlist.PlaylistLoader();
    	if (fileHandler != null) {
    		try {
        		// Taken before load, so the age is measured from the start of loading rather than
        		// from after the file read.
        		long currentTimeMillis = System.currentTimeMillis();

    			fileHandler.load(this, playlistFilename);
        		// Cancelled or failed...
    			if (fileHandler.isCancelled()
    					|| fileHandler.hasFailed()) {
    				// A failure sets ERROR_LOADING here; a cancellation leaves LOADING until
    				// onHandleIntent sets CANCELLED_LOADING.
    				if (!fileHandler.isCancelled()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return p;
    			}
        		// Example: maxAgeMillis 1000 and a timestamp 5000 ms before loading began give
        		// ageMillis 5000, which is STALE; a timestamp later than the start gives a
        		// negative age, also STALE. A maxAgeMillis of zero or less skips the check.
        		long ageMillis = currentTimeMillis - fileHandler.timestamp;
        		if (maxAgeMillis > 0
        				&& (ageMillis < 0
        				|| ageMillis > maxAgeMillis)) {
        			setStatus(PlaylistStatus.STALE);
        			
        			// The file is older than maxAgeMillis.
        			return null;
        		}
        		
        		p = fileHandler.getPlaylist(this);
        		
        		// No exception...
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(p);
				
    		} catch (FileNotFoundException fnfe) {
    	    	p = null;
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			p = null;
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    		
    	}
    	return p;
    }
    
    /**
     * Returns the value setStatus last committed, or UNKNOWN if nothing has been stored yet;
     * valueOf needs the stored text to be an exact PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The status is kept in SharedPreferences so any context can read it.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper
				.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    /**
     * Same text as the preferences file name used by getStatus and setStatus, plus a trailing dot.
     */
    public static String getKeyPrefix() {
    	return "com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager.";
    }
    
	/**
	 * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on; being static, it
	 * outlives this service instance.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
    /**
     * Writes the playlist, sets SAVED and broadcasts the filename on success; a null playlist, a
     * null or empty filename, or an IOException instead ends in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// Only save when both a playlist and a filename are given.
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	// Replacing fileHandler here matters to onDestroy, which leaves the loader alone while
	    	// the status is SAVING.
	    	fileHandler = new Playlist.PlaylistLoader(playlist);
	    	if (fileHandler != null) {
	        	try {
	    			fileHandler.save(this, filename);
	    			// No exception...
	        		setStatus(PlaylistStatus.SAVED);
	    			
	        		// Let the receivers know that the playlist was saved.
	        		Intent intent = new Intent();
	        		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        		intent.addCategory(Intent.CATEGORY_DEFAULT);
	        		intent.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(intent);
	        		
	        		return;
	        		
	    		} catch (IOException e) {
	    	    	e.printStackTrace();
	    		}
	    	} else {
	    		return;
	    	}
		}
		// Invalid arguments or exception...
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Let the receivers know that the playlist was not saved.
		broadcastError(filename, null);
    }
    
    /**
     * All callers run on the worker thread, so the blocking commit below does not hold up the main
     * thread, and a getStatus call made after it returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
    	// Set status as both a field and a preference, so that getStatus
    	// works without binding to the service.
    	this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219366.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
    }
    
	/**
	 * Sends BROADCAST_ERROR with the current status field, so callers set the failure status
	 * first; the filename and playlist id are added only when non-null, letting receivers tell
	 * which request failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Let the receivers know that something went wrong.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks go through getStatus, so they reflect the last committed status, which stays in
	 * preferences after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	// Convenience method.
    	PlaylistStatus status = getStatus(contextWrapper);
    	return (status == PlaylistStatus.LOADING
    			|| status == PlaylistStatus.EXPANDING);
    }
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	// Convenience method.
    	PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
        		|| status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the queue empties or stopSelf is called; it cancels the loader
	 * by writing its state directly, and skips the loader while SAVING so a save in progress is
	 * not cancelled.
	 */
	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel a running or queued loader.
		if (status != PlaylistStatus.SAVING
				&& fileHandler != null) {
			if (fileHandler.isRunning()
					|| fileHandler.isPending()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// If there's a running or pending expander, cancel it.
		if (expander != null
				&& (expander.isRunning()
						|| expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// The 86400000 ms default (24 hours) applies only when the extra is absent;
            	// createLoadIntent always supplies 0, which turns the age check off.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	if (filename == null
            			|| "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		// Let the receivers know that the playlist was not loaded.
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist pl = loadPlaylist(filename, maxAgeMillis);
            	// Checked after loadPlaylist returns, since a cancel handled in onStartCommand can
            	// land while the load runs; cancellation wins over any result, even a loaded
            	// playlist.
            	if (cancelled
						// Also check the loader and the expander for cancellation.
            			|| (fileHandler != null
            					&& fileHandler.isCancelled())
						|| (expander != null
								&& expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				// Let the receivers know that the playlist was not loaded.
        				broadcastError(filename, null);
            			return;
            	}
				// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) goes in the
				// extra so receivers can tell why no playlist came back.
				if (pl == null) {
    				Intent intentBroadcast = new Intent();
    				intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(intentBroadcast);
    				return;
				} else if (pl != null) {
					final Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers that read getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = pl;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(intentBroadcast);
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expand the current playlist.
            	Playlist plOld = currentPlaylist;
            	Playlist plNew = null;
            	if (plOld == null) {
            		// No playlist has been loaded to expand.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// Let the receivers know that the playlist was not expanded (or saved).
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = plOld.id;
            	// The four resource ids name string array resources that are passed together to
            	// expand, along with the old playlist's id and name.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename turns saving off; a null filename does not, and savePlaylist
            	// then rejects it with ERROR_SAVING.
            	boolean shouldSave = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
    			// A cancel that arrived while earlier requests were still queued stops the
    			// expansion before any resources are read.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				// Let the receivers know that the playlist was not expanded (or saved).
    				broadcastError(null, plOld.id);
    				return;
    			} else if (plOld != null) {
    		        Resources resources = getResources();
    		        if (resources != null) {
    		        	expander = new Playlist.PlaylistExpander(plOld.id, plOld.name);
    	        		if (expander != null) {
    		            	String[] files = resources.getStringArray(filesResId);
    		            	String[] titles = resources.getStringArray(titlesResId);
    		            	String[] descriptions = resources.getStringArray(descriptionsResId);
    		            	String[] trackTypes = resources.getStringArray(trackTypesResId);
    	    				// Carries the playback position, play order, current entry and repeat
    	    				// mode from the old playlist into the new one.
    	    				expander.position = plOld.position;
    	    				expander.playOrder = plOld.playOrder;
    	    				expander.currentEntry = plOld.currentEntry;
    	    				expander.repeatMode = plOld.repeatMode;
    	        			plNew = expander.expand(files, titles, descriptions, trackTypes).build();
    	        		}
    		        } else {
                		plNew = null;
    		        }
    			} else {
            		plNew = null;
    			}
    			// The expander can be cancelled from the main thread during expand; a cancelled
    			// result is discarded even when a playlist was built.
    			if (expander != null
    					&& expander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		// Let the receivers know that the playlist was not expanded (or saved).
            		broadcastError(null, playlistId);
    				return;
    			}
    			if (plNew != null) {
    				// Order: AudioService is told first, then currentPlaylist is replaced and the
    				// broadcast sent, and only then comes the optional save, which sends its own
    				// saved or error broadcast.
    				setStatus(PlaylistStatus.EXPANDED);
    				// AudioService hears of the expansion only once it has produced a new playlist.
    				AudioService.onPlaylistExpanded(plNew);
    				if (plNew != null) {
        				final Intent intentBroadcast = new Intent();
        				intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        				currentPlaylist = plNew;
        				intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, plNew.id);
        				broadcastManager.sendBroadcast(intentBroadcast);
    				}
    				if (shouldSave) {
    					savePlaylist(plNew, filename);
    				}
    			} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// Let the receivers know that the playlist was not expanded (or saved).
            		broadcastError(null, playlistId);
    			}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whichever playlist is current when this request is handled, which may come
            	// from a load or expand queued ahead of it.
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
    			savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a long
     * load or expansion is still running on the worker; the cancel intent is still passed to super
     * and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (fileHandler != null) {
    				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stop the service, even if there are pending intents.
    			this.stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
}
