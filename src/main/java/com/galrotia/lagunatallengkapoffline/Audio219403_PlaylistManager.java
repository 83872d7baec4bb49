/*
 * An IntentService that runs load, expand and save requests for a playlist one after another on
 * its worker thread and reports each outcome through LocalBroadcastManager. A loaded or expanded
 * playlist is kept in a static field: EXPAND builds on it and SAVE writes it out, so a LOAD or
 * setCurrentPlaylist must come first. Every step records a status in memory and in
 * SharedPreferences, so other components can poll progress through the static helpers without
 * binding. A CANCEL request is caught in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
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
 * Loads, expands and saves playlists on a worker thread and reports the
 * results through local broadcasts.
 */
public class Audio219403_PlaylistManager extends IntentService {
    public static final String ACTION_PREFIX =
            "com.galrotia.lagunatallengkapoffline.Audio219403" + ".PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_PREFIX =
            "com.galrotia.lagunatallengkapoffline" + ".PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFERENCES_NAME =
            "com.galrotia.lagunatallengkapoffline.Audio219403.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance. Each finished load or expand replaces it,
     * setCurrentPlaylist sets it directly, and later EXPAND and SAVE requests read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the worker thread and read or written from onStartCommand and
     * onDestroy on the main thread, so they are volatile to make each thread's writes visible to
     * the other.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, by a CANCEL request. For the rest of this service instance, any LOAD
     * or EXPAND is then reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus. It is what the broadcasts put in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio219403_PlaylistManager() {
        super("Audio219403_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is. Without this
     * extra, onHandleIntent would fall back to a 24-hour limit.
     */
    static Intent createLoadIntent(Context callerContext, String xmlFileName) {
        final Intent intent = new Intent(Audio219403_PlaylistManager.ACTION_LOAD,
                null, callerContext, Audio219403_PlaylistManager.class);
        intent.putExtra(Audio219403_PlaylistManager.EXTRA_FILENAME, xmlFileName);
        intent.putExtra(Audio219403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        return;
    }

    @Override
    public void onDestroy() {

        // While a save is running, playlistLoader holds the loader doing the save, so it is not
        // marked cancelled. This lets the write go on while the service is being destroyed.
        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)) {
            if (playlistLoader.isPending() ||
                    playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() ||
                        playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
        return;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        // The in-progress status is stored before any work starts, so isLoadingOrExpanding and the
        // other helpers see it at once.
        if      (ACTION_LOAD.equals(action))  { setStatus(PlaylistStatus.LOADING);   }
        else if (ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING); }
        else if (ACTION_SAVE.equals(action))   { setStatus(PlaylistStatus.SAVING);    }

        if (ACTION_LOAD.equals(action)) {
            final String fileName = intent.getStringExtra(
                    Audio219403_PlaylistManager.EXTRA_FILENAME);
            // The default is 24 * 3600 * 1000 = 86,400,000 ms (one day). It applies only when the
            // intent has no max-age extra.
            final long maxAge = intent.getLongExtra(
                    Audio219403_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (24 * 3600 * 1000));

            // A missing or empty name fails at once. With a null name, the error broadcast carries
            // no EXTRA_FILENAME.
            if ((fileName == null) ||
                    "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(fileName, maxAge);

            // Cancellation takes priority, even over a playlist that loaded. The expander check
            // also catches a cancel made during an earlier expand in this same service instance.
            if (cancelled ||
                    ((playlistLoader != null) && playlistLoader.isCancelled())
                    || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);

            } else if (playlist != null) {
                // Besides broadcasting, this call stores the playlist in currentPlaylist. That is
                // what later EXPAND and SAVE requests use.
                broadcastPlaylistLoaded(fileName, playlist.id, playlist);

            } else {
                // Covers a stale file, a missing file and a load error, which are told apart by
                // the status in the broadcast.
                broadcastPlaylistNotLoaded(fileName);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            Playlist expandedPlaylist = null;
            // A local snapshot of the static field, so a setCurrentPlaylist call during expansion
            // cannot switch playlists halfway through.
            final Playlist origPlaylist = currentPlaylist;

            if (origPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = origPlaylist.id;
            // Every resource id falls back to 0, which is never a valid resource. The caller must
            // therefore supply all four arrays, or getStringArray will throw.
            final int filesResId = intent.getIntExtra(
                    Audio219403_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(
                    Audio219403_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                    Audio219403_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(
                    Audio219403_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName =
                    intent.getStringExtra(Audio219403_PlaylistManager.EXTRA_FILENAME);
            // An empty file name turns off saving after the expand. A null name does not, and
            // reaches savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding =
                    ("".equals(fileName)) ? false :
                            intent.getBooleanExtra(Audio219403_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;

            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    playlistExpander =
                            new Playlist.PlaylistExpander(origPlaylist.id,
                                    origPlaylist.name);

                    // The expander starts from the original playlist's id and name.
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Only the tracks come from the resource arrays; the playback state is
                        // carried over from the original.
                        playlistExpander.position = origPlaylist.position;
                        playlistExpander.playOrder = origPlaylist.playOrder;
                        playlistExpander.currentEntry = origPlaylist.currentEntry;
                        playlistExpander.repeatMode = origPlaylist.repeatMode;

                        // Files, titles, descriptions and track types are passed as parallel
                        // arrays.
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }

            // Checked after expand returns, because a CANCEL handled on the main thread can call
            // playlistExpander.cancel() while expand is still running.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before listeners are broadcast to. The broadcast also makes
                // the expanded playlist the new currentPlaylist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist.id, expandedPlaylist);

                // The save comes after the expanded broadcast. Listeners therefore get
                // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileName);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            final String fileName =
                    intent.getStringExtra(Audio219403_PlaylistManager.EXTRA_FILENAME);

            // Saves whatever playlist is current. If none has been loaded, expanded or set,
            // savePlaylist gets null and reports ERROR_SAVING.
            savePlaylist(Audio219403_PlaylistManager.getCurrentPlaylist(), fileName);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
        return;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as soon as startService is called, before the
        // intent is queued. A cancel can therefore reach work that is already running on the
        // worker thread. The intent still goes on to super and is handled later as a no-op.
        // stopSelf ends the service, so onDestroy runs.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeded and the file is fresh enough. Every other
     * case returns null, with the status saying why. Example: if the start is 10,000,000 and the
     * timestamp is 9,000,000, the age is 1,000,000 ms. That is within a 86,400,000 ms limit, so
     * the result is FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {

        Playlist ret = null;
        long startLoading = 0;
        long fileDate = 0;
        long fileAge = 0;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and not from when the read finished.
                startLoading = System.currentTimeMillis();
                playlistLoader.load(this, fileName);

                if (playlistLoader.isCancelled() ||
                        playlistLoader.hasFailed()) {
                    ret = null;
                    setStatus(playlistLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);

                } else {
                    fileDate = playlistLoader.timestamp;
                    fileAge = startLoading - fileDate;
                    // A max age of zero or less accepts any file. A negative age, meaning a
                    // timestamp after the start time, counts as stale whenever a limit applies.
                    if ((maxAge <= 0) || ((fileAge >= 0) && (fileAge <= maxAge))) {
                        ret = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(ret);
                    } else {
                        ret = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                ret = null;

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                ret = null;
            }
        }
        return ret;
    }

    /**
     * Both a null playlist and a null or empty name end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if ((playlist == null) ||
                (fileName == null) ||
                "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses playlistLoader, replacing any earlier loader. A later CANCEL or
            // onDestroy therefore acts on this save loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
        return;
    }

    private void broadcastPlaylistLoaded(String fileName, String playlistId, Playlist playlist) {

        // Without a file name nothing is sent, and currentPlaylist stays as it was.
        if (fileName != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            if (playlist == null) {
                currentPlaylist = null;
            } else {
                currentPlaylist = playlist;
            }
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

            broadcastManager.sendBroadcast(intent);
        }
        return;
    }

    private void broadcastPlaylistNotLoaded(String fileName) {

        if (fileName != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, fileName);

            broadcastManager.sendBroadcast(intent);
        }
        return;
    }

    private void broadcastPlaylistSaved(String fileName) {

        if (fileName != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
        }
        return;
    }

    /**
     * Unlike the other broadcasts, this one is always sent. It always replaces currentPlaylist,
     * even with null.
     */
    private void broadcastPlaylistExpanded(String playlistId, Playlist playlist) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist == null) {
            currentPlaylist = null;
        } else {
            currentPlaylist = playlist;
        }
        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * Every error broadcast carries the current status, such as a cancel or load, expand or save
     * error. The file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
        return;
    }

    /**
     * commit() writes synchronously. The stored status is therefore in place before the broadcast
     * that usually follows, so a receiver calling getStatus sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        final SharedPreferences prefs =
                this.getSharedPreferences(SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString(PREFS_STATUS, newStatus.name());
            editor.commit();
        }
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                wrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
                        MODE_PRIVATE);
        if ((prefs != null) &&
                prefs.contains(PREFS_STATUS)) {
            // valueOf needs the stored text to match a PlaylistStatus constant name exactly.
            // setStatus stores only such names.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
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
     * Covers both long-running operations that make a new current playlist. The check reflects the
     * last status written by setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

        final PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Covers both operations that can end in writing the playlist to a file, since an expand may
     * save afterwards.
     */
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Lets callers build or match action strings without referring to the constant directly.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
