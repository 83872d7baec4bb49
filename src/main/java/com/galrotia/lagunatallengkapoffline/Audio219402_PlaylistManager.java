/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a named file through a
 * Playlist.PlaylistLoader, checks its age and stores the result in the static loadedPlaylist. An
 * expand builds a new playlist from four resource string arrays, seeded with that playlist's
 * playback state, then replaces it and can save it. A save writes loadedPlaylist to a file. Every
 * step records a PlaylistStatus both in a field and in private SharedPreferences, and a cancel
 * request is acted on in onStartCommand, before it reaches the queue.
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

public class Audio219402_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.galrotia.lagunatallengkapoffline.Audio219402.PlaylistManager.";
    /**
     * ACTION_PREFIX without its trailing dot, so the preferences file name shares the action
     * namespace.
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the enum name and readStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    static final String EXTRA_FILES_RES_ID =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_FILENAME =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit in milliseconds. buildLoadIntent sends 0, which turns the check in loadPlaylist
     * off; an intent without this extra gets the one-day default in onHandleIntent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename extra is an empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read or write shared state on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load and each save; onStartCommand and onDestroy mark the current one
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand; no code in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance, which stops once its queue drains;
     * expand and save both work on this value.
     */
    private static Playlist loadedPlaylist;
    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio219402_PlaylistManager() {
        super("Audio219402_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219402_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist or null, leaving status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
     * at LOADING when the loader was cancelled. It sends no broadcast itself; onHandleIntent
     * reports the outcome.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist loadedPlaylist = null, playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                // A failed loader sets ERROR_LOADING here; onHandleIntent turns a cancelled loader
                // into CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // A positive maxAge rejects playlists saved too long ago or dated in the future.
                long age = now - loader.timestamp;
                // With maxAge 86400000, a timestamp 25 hours old gives age 90000000, which is
                // above the limit; a timestamp one minute ahead gives age -60000. Both end as
                // STALE.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist before onHandleIntent stores it statically
                // and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            } catch (FileNotFoundException fnfe) {
                // The playlist here is null whenever load threw, so the caller reports NOT_LOADED
                // with this status.
                playlist = loadedPlaylist;
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                playlist = loadedPlaylist;
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, not the field, so any component with a Context can poll it even
     * when no service instance exists. A missing key gives UNKNOWN, and valueOf throws
     * IllegalArgumentException for text that is not an enum name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast that
     * carries the filename when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is written before the loader exists, so onDestroy will not mark the save loader
        // cancelled.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a cancel request now targets this save loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is written before the broadcast, so a receiver that calls readStatus sees the
            // final state.
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        }
    }

    /**
     * commit writes synchronously, so the persisted value matches the field before the next step
     * runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks go by the last persisted status, so they also answer when no service instance
     * is alive.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus s = readStatus(cw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when status is not SAVING, so a save in progress is
        // left alone; a pending or running expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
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
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means a one-day limit (86400000 ms).
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

            // Checked after loadPlaylist returns, because a cancel can arrive from the main thread
            // during load. The expander check also covers one left from an earlier expand on this
            // instance.
            if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            if (loadedPlaylist == null) {
                Intent resultsIntent = new Intent();
                resultsIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultsIntent.putExtra(EXTRA_STATUS, status.name());
                resultsIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultsIntent);
                return;
            }

            if (loadedPlaylist != null) {
                Intent resultsIntent = new Intent();
                resultsIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast, so a receiver can call getLoadedPlaylist straight
                // away.
                Audio219402_PlaylistManager.loadedPlaylist = loadedPlaylist;
                resultsIntent.putExtra(EXTRA_FILENAME, filename);
                resultsIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                broadcastManager.sendBroadcast(resultsIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the playlist from an earlier load, an earlier expand or setLoadedPlaylist.
            Playlist playlist = loadedPlaylist;
            String originalPlaylistId;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            originalPlaylistId = playlist.id;

            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename still passes here, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = ("".equals(filename)) ? false :
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        String[] filenames = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copies the source playlist's position, play order, current entry and
                        // repeat mode into the expander before expand builds the new playlist.
                        expander.position = playlist.position;
                        expander.playOrder = playlist.playOrder;
                        expander.currentEntry = playlist.currentEntry;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }

            // The expander can be cancelled from the main thread while expand runs, so the result
            // is discarded in that case.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist before it replaces loadedPlaylist
                // and before the expanded broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent resultsIntent = new Intent();
                    resultsIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    resultsIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio219402_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    resultsIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(resultsIntent);
                }
                // Saving follows the expanded broadcast, so status moves on from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist writes SAVING again, or ERROR_SAVING when its input is missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here; the cancel already took effect in onStartCommand.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
