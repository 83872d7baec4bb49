/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action: LOAD reads a playlist file and checks its age, EXPAND rebuilds the current
 * playlist from four string-array resources and may then save it, and SAVE writes the current
 * playlist to a file. Progress is kept as a PlaylistStatus both in a field and in
 * SharedPreferences, so the static status helpers can read it from any Context. The static
 * currentPlaylist carries a loaded playlist into a later EXPAND or SAVE. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the running loader or expander.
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

public class Audio219388_PlaylistManager extends IntentService {

    static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager.";

    /**
     * Extra keys use a prefix without the Audio219388 segment, unlike action and broadcast names,
     * so receivers must use these constants rather than build keys from ACTION_PREFIX.
     */
    static final String EXTRA_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager.";

    /**
     * Name of the private SharedPreferences file whose STATUS key holds the last PlaylistStatus
     * name written by setStatus.
     */
    static final String PREFS_NAME = "com.galrotia.lagunatallengkapoffline.Audio219388.PlaylistManager";

    static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";

    static final String EXTRA_FILENAME   = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Maximum playlist file age in milliseconds for LOAD; zero or less accepts any age, and an
     * absent extra means one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Sent when LOAD ends without a playlist and without being cancelled; EXTRA_STATUS carries the
     * status reached, such as STALE, NOT_FOUND or ERROR_LOADING, and EXTRA_FILENAME names the
     * file.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
        + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
        + "broadcast.PLAYLIST_LOADED";

    static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";

    /**
     * Resource ids of four string arrays handed to the expander; a missing extra becomes 0, which
     * Resources.getStringArray rejects with NotFoundException, so EXPAND needs all four.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
        + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
        + "broadcast.PLAYLIST_SAVED";

    static final String EXTRA_PLAYLIST_ID   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_STATUS   = EXTRA_PREFIX + "extra.STATUS";

    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Shared across service instances and read by callers through getCurrentPlaylist; replaced
     * after a fresh load and after a successful expansion, and used as the input of EXPAND and
     * SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send it,
     * and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. cancelled is only ever set to true, in
     * onStartCommand.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander builder = null;
    private LocalBroadcastManager broadcastManager = null;
    public Audio219388_PlaylistManager() {
        super("Audio219388_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, so the file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD,
                                null,
                                context,
                                Audio219388_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    /**
     * Returns the playlist only when the file loads and is fresh enough, and null otherwise,
     * recording the outcome with setStatus. The current time is taken before load(), so the age is
     * measured from the start of the read. Example: now 10,000 and loader.timestamp 4,000 give an
     * age of 6,000; with a max of 5,000 the status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // If the loader is cancelled or failed without throwing, null is returned. A cancel
                // leaves the status as the caller set it; a failure sets ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A negative age, meaning a timestamp later than now, is rejected whenever a
                    // positive max age applies.
                    long file_age_millisecs = now - this.loader.timestamp;
                    // A max age of zero or less accepts a file of any age
                    if (max_age_millisecs <= 0 || 
                        (file_age_millisecs >= 0 &&
                        file_age_millisecs <= max_age_millisecs)) {
                        // Only a fresh load reaches AudioService; a STALE result leaves
                        // AudioService and currentPlaylist untouched.
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException e) {
                // This catch must come before the IOException one because FileNotFoundException is
                // its subclass, which gives a missing file its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any Context even while the service isn't
     * running, and gives UNKNOWN when nothing is stored. setStatus stores status.name(), which
     * valueOf maps back; any other string would make valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME,
                                                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                    PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * getStatus call right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME,
                                                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Needs a non-null playlist and a non-empty filename, else it reports ERROR_SAVING. Setting
     * SAVING first makes onDestroy leave the loader running and makes isSavingOrExpanding report
     * true during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastSavedIntent = new Intent();
                broadcastSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastSavedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(broadcastSavedIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status, so every caller sets the failure status before calling; filename
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * These checks read the persisted value, so they reflect the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING);
    }
    /**
     * Every broadcast in onHandleIntent and savePlaylist uses this manager, and onCreate runs
     * before any intent is delivered.
     */
    @Override public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override public void onDestroy() {
        // Indicate to the loader and builder that it should shutdown.
        if (this.status != PlaylistStatus.SAVING) {
            // A save in progress is left alone so its file write isn't marked cancelled; otherwise
            // only a pending or running loader is flagged.
            if (this.loader != null && 
                (this.loader.isPending() || 
                 this.loader.isRunning())) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (this.builder != null && 
            (this.builder.isPending() || 
             this.builder.isRunning())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, in arrival order. Each branch sets an
     * in-progress status first, so status readers see the work before it finishes.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day: 1000 × 60 × 60 × 24 = 86,400,000 ms;
                // createLoadIntent sets 0 instead.
                final long playlist_max_age_millisecs = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist not_expanded_playlist = null;
                if (playlist_filename != null && !"".equals(playlist_filename)) {
                    not_expanded_playlist = loadPlaylist(playlist_filename, playlist_max_age_millisecs);
                    // A cancel from onStartCommand, a cancelled loader or an expander cancelled
                    // during an earlier EXPAND all end the load as CANCELLED_LOADING, replacing
                    // whatever status loadPlaylist set.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
                    	(this.builder != null && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlist_filename, null);
                    } else {
                        if (not_expanded_playlist != null) {
                            if (not_expanded_playlist != null) {
                                Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // calling getCurrentPlaylist see the new playlist.
                                currentPlaylist = not_expanded_playlist;
                                broadcastLoadedIntent.putExtra(EXTRA_FILENAME, playlist_filename);
                                broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    not_expanded_playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastLoadedIntent);
                            }
                        } else {
                            // Not cancelled but no playlist: the status left by loadPlaylist, such
                            // as STALE or NOT_FOUND, goes out with the filename.
                            Intent broadcastErrorIntent = new Intent();
                            broadcastErrorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastErrorIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastErrorIntent.putExtra(EXTRA_FILENAME, playlist_filename);
                            this.broadcastManager.sendBroadcast(broadcastErrorIntent);
                        }
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlist_filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded_playlist = null;
                // Expansion works on whatever LOAD left in currentPlaylist; with none,
                // expanded_playlist stays null and the result is ERROR_EXPANDING with no playlist
                // id.
                Playlist not_expanded_playlist = currentPlaylist;
                // The id is taken before expansion so the error broadcasts name the playlist that
                // was being expanded.
                String loaded_not_expanded_playlist_id = null;
                if (not_expanded_playlist != null) {
                    loaded_not_expanded_playlist_id = not_expanded_playlist.id;
                }
                final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false; saving then
                // fails in savePlaylist with ERROR_SAVING. An empty filename turns saving off.
                final boolean save_after_expanding = 
                    (!"".equals(playlist_filename) && 
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this intent ran stops expansion before any
                // resources are read.
                if (not_expanded_playlist != null && this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, not_expanded_playlist.id);
                    return;
                } else {
                    if (not_expanded_playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.builder = new Playlist.PlaylistExpander(not_expanded_playlist.id,
                                                                not_expanded_playlist.name);
                            if (this.builder != null) {
                                final String[] audio_files = 
                                    resources.getStringArray(files_res_id);
                                final String[] audio_file_titles = 
                                    resources.getStringArray(titles_res_id);
                                final String[] audio_file_descriptions = 
                                    resources.getStringArray(descriptions_res_id);
                                final String[] audio_file_track_types = 
                                    resources.getStringArray(track_types_res_id);
                                // Position, play order, current entry and repeat mode are copied
                                // from the loaded playlist onto the expander before expanding.
                                this.builder.position = not_expanded_playlist.position;
                                this.builder.playOrder = not_expanded_playlist.playOrder;
                                this.builder.currentEntry = not_expanded_playlist.currentEntry;
                                this.builder.repeatMode = not_expanded_playlist.repeatMode;
                                // expand() takes the four arrays and build() produces the new
                                // playlist; if the expander was cancelled meanwhile, the check
                                // below reports CANCELLED_EXPANDING and the result is not used.
                                expanded_playlist = 
                                    this.builder.expand(audio_files,
                                                    audio_file_titles,
                                                    audio_file_descriptions,
                                                    audio_file_track_types)
                                                            .build();
                            }
                        }
                    }
                }
                if (not_expanded_playlist != null && this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loaded_not_expanded_playlist_id);
                } else {
                    // Order on success: status EXPANDED, AudioService told, currentPlaylist
                    // replaced, broadcast sent, then the optional save, which moves the status on
                    // to SAVING and then SAVED or ERROR_SAVING.
                    if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            Intent broadcastLoadedIntent = new Intent();
                            broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_playlist;
                            broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                expanded_playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastLoadedIntent);
                        }
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, playlist_filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loaded_not_expanded_playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; savePlaylist sets SAVING again and
                // reports ERROR_SAVING when there is no playlist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlist_filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    /**
     * Runs on the main thread as each intent arrives and before it is queued, so CANCEL can reach
     * a loader or expander the worker thread is still running. The cancel intent is still passed
     * to super and later reaches onHandleIntent, which does nothing with it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.builder != null) {
                    this.builder.cancel();
                }
                // stopSelf asks the system to stop the service, which leads to onDestroy
                // cancelling the loader and expander again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
