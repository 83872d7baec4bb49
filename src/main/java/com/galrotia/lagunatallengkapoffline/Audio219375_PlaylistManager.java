/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers as a local broadcast. Each step records its
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isExpanding
 * and isSavingOrExpanding helpers can read progress from any ContextWrapper. The playlist produced
 * by a load or expand is kept in a static field, which later expand and save requests then work
 * on, so a load must come first. A cancel intent is handled in onStartCommand on the main thread.
 * It sets volatile flags and cancels the loader and expander that the worker thread checks.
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
 * Loads, expands and saves a playlist in a background thread.<br>
 */
public class Audio219375_PlaylistManager extends IntentService {

    /**
     * Besides prefixing actions and broadcasts, this string names the shared preferences file that
     * holds the persisted status. getActionPrefix returns it with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219375.PlaylistManager";
    /**
     * Extra keys use this separate prefix, which lacks the Audio219375 segment found in
     * ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager";

    /**
     * Static, so it outlives a single service instance. It is set after a successful load or
     * expand and read by expand, save and getLoadedPlaylist.
     */
    static private Playlist loadedPlaylist = null;

    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is the maximum age used when a load intent carries
     * no max-age extra.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L; // 24 hours

    /**
     * The max age of 0 disables the age check in loadPlaylist, so any file that loads without
     * failure or cancellation is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String loadedPlaylistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219375_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadedPlaylistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Only onStartCommand sets this, to true, and nothing in this class resets it. Any later load
     * or expand handled by the same instance therefore reports as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value written by setStatus. Error and not-loaded broadcasts send its name
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219375_PlaylistManager() {
        super("Audio219375_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns the loaded playlist, if any.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * True only for EXPANDING. Unlike isLoading, a plain LOADING status does not count.
     */
    static boolean isExpanding(ContextWrapper context) { // Audio219375_PlaylistManager is a ContextWrapper
        boolean isExpanding = false;
        PlaylistStatus playlistStatus = Audio219375_PlaylistManager.readStatus(context);
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }

    /**
     * Treats EXPANDING as loading too, so a caller waiting for the playlist also waits while it is
     * being expanded.
     */
    static boolean isLoading(ContextWrapper context) { // Audio219375_PlaylistManager is a ContextWrapper
        boolean isLoading = false;
        PlaylistStatus playlistStatus = Audio219375_PlaylistManager.readStatus(context);
        if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }
        return isLoading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) { // Audio219375_PlaylistManager is a ContextWrapper
        boolean isSavingOrExpanding = false;
        PlaylistStatus playlistStatus = Audio219375_PlaylistManager.readStatus(context);
        if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }

    /**
     * Returns the playlist only when it is read without failure or cancellation and passes the age
     * check. Every other outcome returns null, and its reason is recorded in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // try to load the playlist from the given file
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // age.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = nowMillis - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise the age must lie in [0,
                    // maxAgeMillis], so a timestamp in the future counts as stale. Example: with
                    // ONE_DAY and a file saved 25 hours ago, the age is 90,000,000 > 86,400,000,
                    // so the status is STALE and the method returns null.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored yet. valueOf throws on a name that is not
     * a PlaylistStatus constant, and setStatus writes only enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) { // Audio219375_PlaylistManager is a ContextWrapper
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(Audio219375_PlaylistManager.ACTION_PREFIX, MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS")) {
            String status = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(status);
        }
        return playlistStatus;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A missing playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast,
     * and nothing is written. Otherwise the playlist is wrapped in a PlaylistLoader, which writes
     * it. A successful write is announced with the filename.
     */
    private void savePlaylist(Playlist loadedPlaylist, String filename) {
        if (loadedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. While the status is SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(loadedPlaylist);
            if(loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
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
    }

    /**
     * commit() writes synchronously, so the static status readers see the new value as soon as
     * this returns. It runs on the worker thread in every case shown.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences statusPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any onHandleIntent call, because every result is sent through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Both identifiers are optional and are attached only when non-null. The status always comes
     * from the current field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished load, but not a save in progress, when the service is torn down.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService queues intents and calls this on its worker thread one at a time, so the
        // actions never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses ONE_DAY when the extra is absent. createLoadIntent explicitly passes 0,
                // which means no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
                Playlist playlist = null;
                if(filename != null && !"".equals(filename)) {
                    // try to load the playlist from the given file
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result. A cancelled load therefore
                    // reports CANCELLED_LOADING even if a playlist came back, and an expander
                    // cancelled earlier in this instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that calls
                            // getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing was loaded from the status that loadPlaylist
                        // set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached when the filename extra is missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static field once into a local, so the null check and every later use
                // refer to the same playlist.
                Playlist loadedPlaylist = Audio219375_PlaylistManager.loadedPlaylist;
                if(loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;
                    // Each id defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving needs both the flag and a filename other than "". A null filename
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived before this intent is handled stops the request before
                    // any resources are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    }
                    else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the playback state into the expander, so the expanded
                                // playlist keeps the position, play order, current entry and
                                // repeat mode.
                                expander.position = loadedPlaylist.position;
                                expander.playOrder = loadedPlaylist.playOrder;
                                expander.currentEntry = loadedPlaylist.currentEntry;
                                expander.repeatMode = loadedPlaylist.repeatMode;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander may be cancelled from the main thread while expand runs. That
                    // is reported as CANCELLED_EXPANDING rather than as success or error.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one before the broadcast
                            // goes out.
                            Audio219375_PlaylistManager.loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast. Its own SAVING, SAVED or
                        // ERROR_SAVING status then replaces EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Marks SAVING before savePlaylist validates its inputs, so the status readers see
                // a save in progress right away.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread, so it can cancel work the worker thread is busy with. The
            // cancel intent still reaches super and is queued, but onHandleIntent does nothing
            // with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // cancel the Playlist.PlaylistLoader
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // cancel the Playlist.PlaylistExpander
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
