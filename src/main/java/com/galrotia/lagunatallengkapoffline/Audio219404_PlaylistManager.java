/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the action. A load goes through
 * loadPlaylist, which reads a file and checks its age. An expand rebuilds the static
 * currentPlaylist from four resource string arrays and can save the result. A save writes
 * currentPlaylist through savePlaylist. Every state change goes through setStatus, which stores it
 * in a field and in SharedPreferences so the static getStatus helpers can read it from elsewhere.
 * ACTION_CANCEL is acted on in onStartCommand on the main thread, setting flags that the worker
 * checks after each long step.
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

public class Audio219404_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.LOAD";
	
	public static final String ACTION_EXPAND = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_SAVE = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.SAVE";
	
    public static final String ACTION_CANCEL = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.action.CANCEL";
	
    public static final String BROADCAST_PLAYLIST_LOADED = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    public static final String BROADCAST_PLAYLIST_SAVED = 
        "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    public static final String BROADCAST_ERROR = 
        "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_STATUS = 
	    "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILENAME = 
		"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_MAX_AGE_MILLISECS = 
		"com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_FILES_RES_ID =
	    "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID =
        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = 
	    "com.galrotia.lagunatallengkapoffline.Audio219404.PlaylistManager";
	
    private static final String STATUS = "STATUS";
    
    /**
     * Action and broadcast names begin with this prefix plus the dot, e.g. ACTION_LOAD is the
     * prefix followed by "action.LOAD"; the EXTRA_ names use a different prefix and do not match
     * it.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_SHARED_PREFERENCES + ".";
    }

    // Builds a load request that accepts a cached playlist of any age.
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio219404_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero works because loadPlaylist applies the age check only when maxAge is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;    
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set by a cancel request, this flag is never cleared, so it stays true for the life of
     * this service instance.
     */
    private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives any single service instance; EXPAND and SAVE act on
	 * whatever is stored here.
	 */
	private static Playlist currentPlaylist;
	
	public Audio219404_PlaylistManager() {
		super("Audio219404_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone; otherwise a running or pending load is marked
        // cancelled. The loader is cancelled by writing its state directly, the expander through
        // cancel().
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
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

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than 86400000 ms (24 hours) count as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist;
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns, so even a successfully
                    // read playlist is discarded and currentPlaylist keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (newPlaylist != null) {
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }                       
                    }                    
                    else {
                        // EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } 
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
		
		    else if (ACTION_EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // Snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
			    // the source partway through the expansion.
			    final Playlist oldPlaylist = currentPlaylist;
			    Playlist newPlaylist = null;
			    if (oldPlaylist != null) {
                    final String oldPlaylistId = oldPlaylist.id;
                    // Each resource id defaults to 0 when absent; getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, and nothing here
                    // catches it, so callers must supply all four ids.
                    final int trackFilesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                    final int trackNamesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
			    
                    // An empty filename turns saving off even if the flag is set; a null filename
                    // with the flag set reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                    // Checked before any resource work so a cancel sent before this point skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }                
			        else if (oldPlaylist != null) {
			            final Resources res = getResources();
			            if (res != null) {
			                playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (playlistExpander != null) {			        
                    		    final String[] filenames = res.getStringArray(trackFilesResId);
                    		    final String[] title = res.getStringArray(trackNamesResId);
                                final String[] description = res.getStringArray(trackDescriptionsResId);
                                final String[] trackTypeStrings = res.getStringArray(trackTypesResId);
                                
                    		    // The expanded playlist inherits the old playlist's folder, play order,
                    		    // current entry and repeat mode.
                    		    playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.playOrder = oldPlaylist.playOrder;
                                playlistExpander.currentEntry = oldPlaylist.currentEntry;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                
                                // The four arrays are passed in parallel to expand, whose returned
                                // expander is then built into the new Playlist.
                                final Playlist.PlaylistExpander finalExpandedPlaylist = playlistExpander.expand(filenames, title, description, trackTypeStrings);
                                
                                newPlaylist = finalExpandedPlaylist.build();
                            }
                        }
			        }
                
                    // A cancel arriving during expand or build discards the result and leaves
                    // currentPlaylist unchanged.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, and is called before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving runs after the broadcast, so status goes EXPANDED, then SAVING,
                        // then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);                            
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);                            
                    }
			    }
			    else {
			        // With no current playlist, the error broadcast carries neither filename nor
			        // playlist id.
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);
			    }

		    }
		
		    else if (ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
			    // A null currentPlaylist or missing filename makes savePlaylist report
			    // ERROR_SAVING instead of writing.
			    savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));	        
		    }
		
		    else if (ACTION_CANCEL.equals(action)) {
		        // Cancelling is handled in onStartCommand.
		    }
		
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
            final String action = intent.getAction();
	    
            if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            if (playlistFile != null) {
				    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	                playlistExpander.cancel();
	            }
                stopSelf();
            }
	    }
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is fresh enough;
	 * otherwise it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
	    Playlist p = null;
	    // Kept in a field so onStartCommand and onDestroy can cancel the load from another thread.
	    playlistFile = new Playlist.PlaylistLoader();
	    if (playlistFile != null) {
	        try {
	            // The time is taken before the load, so reading time does not add to the file's
	            // age.
	            final long now = System.currentTimeMillis();
		        playlistFile.load(this, filename);
		        // A cancelled load that has not failed returns null without changing status; the
		        // caller then detects the cancellation itself.
		        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
		            if (playlistFile.hasFailed()) {
		                setStatus(PlaylistStatus.ERROR_LOADING);
		            }
		            return p;
		        }
		        long age = now - playlistFile.timestamp;
		        // A timestamp in the future gives a negative age and also counts as stale.
		        // Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000,
		        // which exceeds maxAge, so status is STALE and null is returned.
		        if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
		            return p;		            
		        }
		        p = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the caller stores the playlist in currentPlaylist.
                AudioService.onPlaylistLoaded(p);
		    }
		    catch (FileNotFoundException e) {
		        // This catch must come before the IOException one; FileNotFoundException is a
		        // subclass, and the reverse order is a compile error.
		        setStatus(PlaylistStatus.NOT_FOUND);
		    }
	        catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
		    }
        }
		return p;
	}

	/**
	 * Reads the status persisted by setStatus, returning UNKNOWN if none was ever stored. valueOf
	 * throws IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    final SharedPreferences prefs = wrapper.getSharedPreferences(
	        PLAYLIST_MANAGER_SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as saving here, and also as loading in isLoading, so during an
        // expansion both helpers return true.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;  
    }

	static boolean isLoading(ContextWrapper context) {
	    final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE act on without going through a
	 * load.
	 */
	static void setCurrentPlaylist(Playlist p) {
	    Audio219404_PlaylistManager.currentPlaylist = p;
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty filename, reports ERROR_SAVING and writes nothing.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces any previous loader in playlistFile; because status is SAVING, onDestroy will
        // not mark this one cancelled.
        playlistFile = new Playlist.PlaylistLoader(p);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
	            setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);		            
	        }
	        catch (IOException e) {
                e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
	    }
	            
    }

	private void setStatus(PlaylistStatus status) {
		// The field is set first so broadcastError and the NOT_LOADED broadcast read the new
		// value.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
            PLAYLIST_MANAGER_SHARED_PREFERENCES, ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				// commit() writes synchronously, so a getStatus call from another component right
				// afterwards sees this value.
				editor.commit();
			}
		}
	}
	
    /**
     * EXTRA_STATUS is taken from the status field, so callers set the status before calling this.
     * A null filename or playlist id is left out of the broadcast instead of being sent as an
     * empty extra.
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
}
