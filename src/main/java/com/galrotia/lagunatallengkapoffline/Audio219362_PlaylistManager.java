/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getPrefix(). A LOAD
 * reads a file through Playlist.PlaylistLoader and keeps the result in the static loadedPlaylist.
 * A later EXPAND rebuilds that playlist from four string-array resources with
 * Playlist.PlaylistExpander, replaces it and can also save it. SAVE writes whatever playlist is
 * currently stored. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static helpers can report progress to other components that have no service instance, and
 * a CANCEL intent is caught on the main thread to stop the running job.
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

public class Audio219362_PlaylistManager
extends IntentService {
    /**
     * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent, so
     * it is volatile to make the write visible across threads.
     */
    private volatile boolean cancelRequested;
    /**
     * Reassigned for each expansion and cancelled from the main thread, so the worker and main
     * threads share it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both loadPlaylist and savePlaylist replace this loader, so it always refers to the most
     * recent load or save job.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Shared by all jobs: LOAD and EXPAND store their result here, and EXPAND and SAVE read it, so
     * EXPAND or SAVE only has a playlist to work on after an earlier LOAD has succeeded.
     */
    private static Playlist loadedPlaylist;

    /**
     * Sets the max age to 0, which turns off the staleness check because loadPlaylist tests age
     * only when the limit is positive. An intent without this extra falls back to 86400000 ms,
     * which is 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "action.LOAD", null, context, Audio219362_PlaylistManager.class);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio219362_PlaylistManager() {
        super("Audio219362_PlaylistManager");
        // This sets only the in-memory field. Shared preferences keep the last persisted status
        // until the first setStatus call.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns null on every failure and leaves a status that says why. A cancel without a failure
     * changes no status, so onHandleIntent must check the loader afterwards to report it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before the load starts, so the file's age is measured from the
                // moment of the request and not from the end of a slow load.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // With a limit of 86400000 and a timestamp 90000000 ms before now, the age is
                // 90000000, which exceeds the limit and gives STALE. A timestamp in the future
                // gives a negative age and is also treated as stale.
                long fileAgeMilliseconds = now - this.loader.timestamp;
                if (maxAgeMilliseconds > 0L && (fileAgeMilliseconds < 0L || fileAgeMilliseconds > maxAgeMilliseconds)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = this.loader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here. onHandleIntent stores it and broadcasts it
                // only after this method returns.
                AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads shared preferences rather than the status field, so any ContextWrapper in the app can
     * call it without a running service. A stored string that is not an enum constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager", 0);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * This helper and the two after it test only the persisted status, so they see whatever value
     * setStatus last committed.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Used only to build action names for incoming intents and outgoing broadcasts. Extra keys are
     * written out literally and do not use this prefix.
     */
    public static String getPrefix() {
        return "com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Callers set this before sending a LOADED or EXPANDED broadcast, so a receiver that calls
     * getLoadedPlaylist already gets the new playlist.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected with ERROR_SAVING before any I/O.
     * Because the status is SAVING while the new loader runs, onDestroy does not mark this save as
     * cancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is updated first so that broadcastError reads the new value. commit writes
     * synchronously, so a readStatus call made right after this one sees the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219362.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so every caller calls setStatus before this
     * method to report the right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, which relies on the framework
        // calling onCreate before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked cancelled unless a save is in progress, so
        // a save that has started is never flagged as cancelled when the service stops.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        String action;
        if (workIntent != null) {
            action = workIntent.getAction();
            // LOADING is persisted before the filename is checked, so even an invalid request
            // shows as loading until it fails.
            if ((com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");
                long maxAgeMilliseconds = workIntent.getLongExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMilliseconds);
                // This is checked after the load returns because a CANCEL can arrive on the main
                // thread in the middle of a load. A cancel takes priority and is reported as an
                // error with CANCELLED_LOADING rather than as PLAYLIST_NOT_LOADED.
                if (this.cancelRequested || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The STATUS extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
                // ERROR_LOADING, depending on what loadPlaylist set.
                if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } else if (loadedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "action.EXPAND").equals(action)) {
                // EXPAND works on the playlist kept from the last LOAD or EXPAND, not on a file.
                this.setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;
                    // A missing ID extra defaults to 0, which is not a resource ID, so
                    // getStringArray would throw Resources.NotFoundException for it.
                    int filenamesResId = workIntent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = workIntent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = workIntent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResId = workIntent.getIntExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = workIntent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? workIntent.getBooleanExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began stops the job here, so no
                    // resources are read.
                    if (this.cancelRequested) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (this.expander != null) {
                                String[] filenames = resources.getStringArray(filenamesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                // Carry the loaded playlist's properties over to the expanded one
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                playlistExpander.position = loadedPlaylist.position;
                                playlistExpander.playOrder = loadedPlaylist.playOrder;
                                playlistExpander.currentEntry = loadedPlaylist.currentEntry;
                                playlistExpander.repeatMode = loadedPlaylist.repeatMode;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The expander can be cancelled from the main thread while expand is running,
                    // so this is checked after it returns and before its result is used.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    // The result stays null when getResources returned null, and that case is
                    // reported as ERROR_EXPANDING.
                    if (expandedPlaylist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, loadedPlaylistId);
                        return;
                    }
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // This receives the expanded playlist, which is also published just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get
                    // PLAYLIST_EXPANDED first. The status then moves from EXPANDED to SAVING and
                    // on to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when no playlist has been loaded yet. The error broadcast then
                    // carries neither a filename nor a playlist ID.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ((com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "action.SAVE").equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
                Playlist playlist = com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getLoadedPlaylist();
                String filename = workIntent.getStringExtra("com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request is handled here so it reaches the job that is already running
        if (intent != null) {
            String action = intent.getAction();
            if ((com.galrotia.lagunatallengkapoffline.Audio219362_PlaylistManager.getPrefix() + "action.CANCEL").equals(action)) {
                this.cancelRequested = true;
                if (this.loader != null) {
                    // Sets the loader state directly. Unlike onDestroy, this does so even while a
                    // save is in progress.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // Asks the framework to stop the service, which leads to onDestroy cancelling any
                // loader or expander that is still pending.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, but no branch there matches its
        // action, so it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it is volatile to
     * keep the two threads in step.
     */
    private volatile PlaylistStatus status;
}
