/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time. Each phase writes a PlaylistStatus to shared preferences, and the result goes out as a
 * local broadcast. A load reads a file through Playlist.PlaylistLoader, checks its age and stores
 * the result in the static lastPlaylist. Expand and save then act on that shared playlist, so it
 * must be set first, by a load or by setLastPlaylist. A cancel is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks once a load or expand returns.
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

public class Audio220820_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.galrotia.lagunatallengkapoffline.Audio220820";
    private static final String MANAGER_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
    private static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";
    /**
     * The action names are what onHandleIntent compares against to choose between load, expand,
     * save and cancel.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * This equals MANAGER_PREFIX + "broadcast.", so getActionPrefix() is a prefix of every
     * broadcast action and every intent action here.
     */
    public static final String BROADCAST_ACTIONS_PREFIX = PACKAGE_NAME + ".PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTIONS_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTIONS_PREFIX + "PLAYLIST_SAVED";

    /**
     * Unlike the action and broadcast names, the extra keys have no Audio220820 segment.
     */
    public static final String EXTRA_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * readStatus and persistStatus share this file and the PREF_STATUS key, which lets the static
     * helpers see the status of a running instance.
     */
    public static final String SHARED_PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // kept as fields so they can be cancelled from onStartCommand() and onDestroy()
    private volatile Playlist.PlaylistLoader loadSaveTask;
    /**
     * Both task fields are volatile because the worker thread assigns them, while onStartCommand
     * and onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expandTask;

    private LocalBroadcastManager broadcastManager;

    // we store it statically here so it is accessible from other classes/threads
    private static Playlist lastPlaylist;

    /**
     * This mirrors the last persisted status, and broadcastError reads it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only onStartCommand sets this, and nothing here resets it to false. Once it is set, every
     * later load or expand handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    public static String getActionPrefix() {
        return MANAGER_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMillis > 0. Any readable file is therefore accepted, whatever its timestamp.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220820_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when the preferences are null or hold no status. The stored string comes
     * from persistStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences holder = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (holder != null && holder.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(holder.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts in this helper and in isSavingOrExpanding, so callers of either see true
     * while an expand runs, including an expand that will save afterwards.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);

        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);

        return lastStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus lastStatus = readStatus(context);

        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    // static accessors
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * This lets other classes seed the playlist that a later expand or save acts on.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio220820_PlaylistManager.lastPlaylist = playlist;
    }

    public Audio220820_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio220820_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so results are delivered only inside the app
        // process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left alone and a save in progress can finish.
        // A pending or running load is cancelled by setting its state field directly, and the
        // expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loadSaveTask != null) {
                if (loadSaveTask.isPending() || loadSaveTask.isRunning()) {
                    loadSaveTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expandTask != null) {
            if (expandTask.isPending() || expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding
                // already reports true during validation.
                persistStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename may be null here; broadcastError then leaves out
                    // EXTRA_FILENAME.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after loading returns. CANCELLED_LOADING then
                    // overwrites whatever status loadPlaylist persisted, even FRESH. The
                    // expandTask test looks at any expander left in the field by an earlier expand
                    // on this instance.
                    if (cancelled || (loadSaveTask != null && loadSaveTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result carries the status loadPlaylist left behind, such as
                    // NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing loaded.
                    if (playlist == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // make sure you have set lastPlaylist=loadedPlaylist before you broadcast loaded event
                        lastPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                persistStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                // The shared playlist is copied into a local once, so later reads in this branch
                // all see the same object even if setLastPlaylist runs meanwhile.
                final Playlist playlist = lastPlaylist;
                if (playlist == null) {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                Playlist expandedPlaylist = null;
                if (cancelled) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (playlist != null) {
                    // Each of the four ids must name a string-array resource. getStringArray
                    // throws Resources.NotFoundException for any other id, including the default
                    // 0, and this method does not catch it.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is chosen only when the extra is true and the filename is not "". A
                    // null filename still passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Resources resources = getResources();
                    if (resources != null) {
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expandTask != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The playback state of the loaded playlist (position, play order,
                            // current entry, repeat mode) is copied into the expander so the
                            // expanded playlist keeps it.
                            expandTask.position = playlist.position;
                            expandTask.playOrder = playlist.playOrder;
                            expandTask.currentEntry = playlist.currentEntry;
                            expandTask.repeatMode = playlist.repeatMode;

                            expandedPlaylist = expandTask.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is tested before success, so a result built while a cancel arrived
                // from the main thread is thrown away and never broadcast.
                if (expandTask != null && expandTask.isCancelled()) {
                    persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    persistStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before lastPlaylist is replaced and before the expanded
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // make sure you have set lastPlaylist=expandedPlaylist before you broadcast expanded event
                        lastPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // The save runs on the same worker thread after the expanded broadcast. Its
                    // SAVING and SAVED or ERROR_SAVING statuses replace EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                persistStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null lastPlaylist is handled in savePlaylist, which persists ERROR_SAVING and
                // broadcasts an error.
                final Playlist playlist = lastPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, so a cancel takes effect at once
     * instead of waiting behind queued work. The cancel intent is still passed to super, and
     * onHandleIntent later ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if action is cancel, set cancelled=true, cancel running tasks and stop the service
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadSaveTask != null) {
                    // The loader is cancelled by setting its state field, while the expander uses
                    // cancel().
                    loadSaveTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels pending or running
                // tasks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. Each case
     * except cancel leaves its own persisted status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // load playlist from file
        Playlist playlist = null;

        // Assigning the field lets onStartCommand and onDestroy cancel this load from the main
        // thread.
        loadSaveTask = new Playlist.PlaylistLoader();
        if (loadSaveTask != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the load.
                final long time = System.currentTimeMillis();
                loadSaveTask.load(this, filename);
                if (loadSaveTask.isCancelled() || loadSaveTask.hasFailed()) {
                    // A cancelled load leaves the status as LOADING, and onHandleIntent replaces
                    // it with CANCELLED_LOADING.
                    if (!loadSaveTask.isCancelled()) {
                        persistStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    final long age = time - loadSaveTask.timestamp;
                    // For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms
                    // before the start, age is 90000000 > 86400000, so the result is STALE. A
                    // timestamp in the future gives a negative age and is also stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        persistStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loadSaveTask.getPlaylist(this);
                        persistStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Checks its inputs, writes through a loader that wraps the playlist and broadcasts SAVED on
     * success. Any IOException falls through to the ERROR_SAVING path at the end.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        persistStatus(PlaylistStatus.SAVING);

        // Replacing the field points a later cancel at this save. onDestroy skips it because the
        // status is SAVING.
        loadSaveTask = new Playlist.PlaylistLoader(playlist);
        if (loadSaveTask != null) {
            try {
                loadSaveTask.save(this, filename);
                persistStatus(PlaylistStatus.SAVED);

                final Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);

                // Returning here keeps a successful save from reaching the error lines below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        persistStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first, so broadcastError calls that follow report the new status.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences holder = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (holder != null) {
            SharedPreferences.Editor editor = holder.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a readStatus call right after sees the new
                // value. Blocking is acceptable because this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Callers persist a status before calling, because EXTRA_STATUS is taken from the current
     * field. The filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
