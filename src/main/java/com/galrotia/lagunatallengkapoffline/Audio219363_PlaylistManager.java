/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Loading reads a saved playlist through
 * Playlist.PlaylistLoader, checks its age and stores it in the static currentPlaylist. Expanding
 * rebuilds that playlist from string-array resources through Playlist.PlaylistExpander, and saving
 * writes currentPlaylist back through a loader. Each step records a PlaylistStatus both in a field
 * and in SharedPreferences, so the static status helpers can check progress from any
 * ContextWrapper. Cancel requests skip the queue in onStartCommand and flag whichever loader or
 * expander is active.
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

public class Audio219363_PlaylistManager extends IntentService {

    /**
     * Created in onCreate; every broadcast goes through it, so results reach only receivers
     * registered with LocalBroadcastManager in this app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so callers must set the status before they report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read and flag them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance; it is replaced on
     * a successful load, on a successful expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public static final String ACTION_PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219363.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio219363_PlaylistManager() {
        super("Audio219363_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they need no
     * running service; a status written by an earlier run stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
        super.onCreate();
        // Must run before any onHandleIntent call, because every broadcast path dereferences
        // broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // A running save is not flagged as cancelled, so destroying the service does not mark the
        // write cancelled; pending or running loads are flagged.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() == true || playlistLoader.isRunning() == true)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() == true || playlistExpander.isRunning() == true)) {
            playlistExpander.cancel();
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

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 1000*60*60*24 = 86,400,000 ms (24 hours);
            // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist expandedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

            // Any cancellation overrides the status that loadPlaylist left and reports
            // CANCELLED_LOADING instead of a result.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // On success the status stays FRESH, as set by loadPlaylist, and the new playlist
            // becomes currentPlaylist before the broadcast goes out.
            if (expandedPlaylist != null) {
                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else {
                // broadcast that the playlist could not be loaded
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries whatever status loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING. A loader that failed without an exception also leaves ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion needs a playlist already loaded or set; without one it fails at once with
            // ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id must name a string-array resource; 0 is the default for a missing extra, and
            // Resources.getStringArray throws Resources.NotFoundException for an id it cannot
            // resolve.
            int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so the save flag is read and savePlaylist then
            // reports ERROR_SAVING for the missing name.
            if (!("".equals(filename))) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                // expand the loaded playlist with the track arrays from the resources
                Resources res = getResources();

                if (playlist != null && res != null) {
                    // The new expander replaces the field, so onStartCommand and onDestroy cancel
                    // this expansion rather than an older one.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (playlistExpander != null) {
                        String[] fileNames = res.getStringArray(fileNamesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // carry the loaded playlist's details over to the builder
                        playlistExpander.position = playlist.position;
                        playlistExpander.playOrder = playlist.playOrder;
                        playlistExpander.currentEntry = playlist.currentEntry;
                        playlistExpander.repeatMode = playlist.repeatMode;

                        // The loaded playlist's position, play order, current entry and repeat
                        // mode are copied first so the rebuilt playlist keeps its playback state.
                        expandedPlaylist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation is checked after the build, so a cancelled expansion reports
            // CANCELLED_EXPANDING even when build returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled() == true) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService is told before the broadcast, and the optional save comes last, so the
            // status moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever currentPlaylist holds at this moment; a null playlist or a missing
            // filename ends in ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent handles queued
            // intents one at a time and would not see it until the running job ended.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, but onHandleIntent matches no
        // branch for ACTION_CANCEL and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio219363_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a saved playlist of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same preferences file and STATUS key that setStatus writes, so this sees the service's
        // latest committed status.
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219363.PlaylistManager", 0);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // The stored string is a PlaylistStatus name written by setStatus, which valueOf maps
            // back to the constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return playlist;
        }

        try {
            // The time is taken before loading, so the time spent reading does not count toward
            // the playlist's age.
            long currentTimeMillisecs = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            // A cancel without a failure leaves the status at LOADING, and the cancellation check
            // in onHandleIntent then reports it.
            if (playlistLoader.isCancelled() == true || playlistLoader.hasFailed() == true) {
                if (playlistLoader.hasFailed() == true) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }

            // Example: with a maximum of 86,400,000 ms and a timestamp 90,000,000 ms before the
            // start, the age exceeds the maximum and the result is STALE; a timestamp after the
            // start gives a negative age and is also STALE.
            long playlistAge = currentTimeMillisecs - playlistLoader.timestamp;

            // a positive maximum age rejects playlists that are too old or dated in the future
            if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                    return playlist;
            }

            // The playlist is built only once the loader has succeeded and the age check has
            // passed, and AudioService is told after the status becomes FRESH.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This handler must come before the IOException one, since FileNotFoundException is a
            // subclass; a missing file is reported as NOT_FOUND rather than as an error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // An empty or missing name or a null playlist fails before any loader is created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader means a later cancel or onDestroy targets this save loader,
        // which onDestroy spares while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field keeps this instance's status, and the preference copy lets static callers read
        // it.
        this.status = status;

        SharedPreferences sharedPrefs = this.getSharedPreferences("com.galrotia.lagunatallengkapoffline.Audio219363.PlaylistManager", 0);
        if (sharedPrefs != null) {
            SharedPreferences.Editor edit = sharedPrefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made right after this sees the
                // new value.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field current at call time, which is why every caller sets the status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
