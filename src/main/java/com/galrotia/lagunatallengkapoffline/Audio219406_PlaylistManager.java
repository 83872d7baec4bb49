/*
 * Runs playlist load, expand, save and cancel requests for the app on an IntentService worker
 * thread. Each step's PlaylistStatus is persisted to SharedPreferences, and results are reported
 * through local broadcasts. Load reads a file through a PlaylistLoader, optionally rejects it by
 * age, and stores the result in the static currentPlaylist. Expand builds a replacement from four
 * string-array resources plus the current playlist's id, name and playback state, then can save
 * it. Cancel requests are handled in onStartCommand on the main thread by setting volatile fields
 * that the worker checks between steps.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists in the background
 */
public class Audio219406_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService becomes the name of its worker thread.
     */
    public Audio219406_PlaylistManager() {
        super("Audio219406_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service, so loadPlaylist accepts the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context c, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audio219406_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return i;
    }

    /**
     * Reads the persisted status rather than the instance field, so any component can poll it,
     * even when no service instance exists. If the key is absent the result is UNKNOWN. setStatus
     * stores s.name(), so values it writes round-trip through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The LOADING and EXPANDING statuses both count, because an expand replaces the playlist a
     * load would deliver.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * SAVING and EXPANDING both count, since an expand can end with a save when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Every ACTION_* constant starts with this prefix, so receivers can match this service's
     * actions by prefix. The EXTRA_* keys use a different prefix and do not match it.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".";
    }

    /**
     * Writes the same static field that a successful load or expand replaces, so the last writer
     * wins.
     */
    static void setCurrentPlaylist(Playlist p) {
        Audio219406_PlaylistManager.currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return Audio219406_PlaylistManager.currentPlaylist;
    }

    /**
     * Returns the loaded playlist, or null when it was cancelled, failed, stale, missing or hit an
     * IOException. Every case except cancellation also sets a status. The loader is kept in
     * this.file so a cancel request can mark it.
     */
    private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {
        Playlist p = null;
        if ((this.file = new Playlist.PlaylistLoader()) != null) {
            try {
                // The clock is read before load runs, so the age is measured from the moment the
                // request started.
                final long currentTimeMillis = System.currentTimeMillis();
                this.file.load(this, filename);
                if (!this.file.isCancelled() && !this.file.hasFailed()) {
                    final long ageMillis = currentTimeMillis - this.file.timestamp;
                    // With the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms
                    // earlier is STALE. A timestamp in the future gives a negative age, which is
                    // also STALE. A max age of 0 skips the check.
                    if (maxPlaylistAgeMillisecs > 0L &&
                            (ageMillis < 0L || ageMillis > maxPlaylistAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        p = null;
                    }
                    else {
                        p = this.file.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (this.file.hasFailed()) {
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
        return p;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Anything else, or an IOException during
     * the write, falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist p, final String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            if ((this.file = new Playlist.PlaylistLoader(p)) != null) {
                try {
                    this.file.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(intent);
                    // The early return keeps a successful save from reaching the error tail below.
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status extra is taken from the instance field, so every caller runs setStatus first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so getStatus in other components sees the new value as soon
     * as this returns.
     */
    private void setStatus(final PlaylistStatus s) {
        this.status = s;
        final SharedPreferences prefs = this.getSharedPreferences(PREFS_FILE, 0);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, s.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster is created here, before any onHandleIntent runs, and every result is
        // sent through it as a process-local broadcast.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still pending or running is marked cancelled unless a save is in progress, so a
        // save through the loader is not interrupted.
        if (this.status != PlaylistStatus.SAVING &&
                this.file != null && (this.file.isPending() || this.file.isRunning())) {
            this.file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a working status first, so pollers see LOADING, EXPANDING or SAVING
        // while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default (1000*60*60*24 = 86,400,000 ms) applies only when the extra
                // is absent. createLoadIntent always sends 0.
                final long maxPlaylistAgeMillisecs = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L *
                                24L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist p = loadPlaylist(filename, maxPlaylistAgeMillisecs);
                    // Cancellation wins even over a successful load. If the cancel flag is set
                    // after loadPlaylist returned FRESH, the status becomes CANCELLED_LOADING and
                    // no loaded broadcast is sent. An expander left in this instance by an earlier
                    // cancelled expand also counts.
                    if (this.cancelled || (this.file != null && this.file.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p == null) {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcaster.sendBroadcast(notLoadedIntent);
                    }
                    else if (p != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent
                                .setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audio219406_PlaylistManager.currentPlaylist = p;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldP = Audio219406_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist newP = null;
                // Expanding works on currentPlaylist, so a load or setCurrentPlaylist must come
                // first. Otherwise the result is ERROR_EXPANDING.
                if (oldP == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    playlistId = oldP.id;
                    // Absent resource-id extras default to 0.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. If the save flag is true,
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveToFile = !"".equals(filename) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldP.id);
                        return;
                    }
                    else if (oldP != null) {
                        final Resources r = this.getResources();
                        if (r != null) {
                            // The new expander takes the id and name from the old playlist. The
                            // four arrays are passed in the same order as their ids.
                            this.expander = new Playlist.PlaylistExpander(oldP.id,
                                    oldP.name);
                            if (this.expander != null) {
                                final String[] files = r
                                        .getStringArray(filesResId);
                                final String[] titles = r
                                        .getStringArray(titlesResId);
                                final String[] descriptions = r
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = r
                                        .getStringArray(trackTypesResId);
                                // The playback state is copied so the expanded playlist resumes at
                                // the same entry, position, order and repeat mode.
                                this.expander.position = oldP.position;
                                this.expander.playOrder = oldP.playOrder;
                                this.expander.currentEntry = oldP.currentEntry;
                                this.expander.repeatMode = oldP.repeatMode;
                                final Playlist.PlaylistExpander newPlaylist = this.expander
                                        .expand(files, titles, descriptions,
                                                trackTypes);
                                newP = newPlaylist.build();
                            }
                        }
                    }
                    // Cancellation is checked before the success path, so a cancelled expander is
                    // reported as cancelled even if build produced a playlist.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newP != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newP);
                        if (newP != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent
                                    .setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the expanded broadcast, so
                            // receivers see the new playlist.
                            Audio219406_PlaylistManager.currentPlaylist = newP;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    newP.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // When the save runs, the persisted status moves on from EXPANDED to SAVED
                        // or ERROR_SAVING, so pollers then no longer see EXPANDED.
                        if (saveToFile) {
                            savePlaylist(newP, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist oldP = Audio219406_PlaylistManager.currentPlaylist;
                final String filename2 = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldP, filename2);
            }
            else if (ACTION_CANCEL.equals(action)) {}
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work. The cancel intent is still handed to super.
     * If it reaches onHandleIntent, that branch does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is never reset, so any later load or expand in this instance reports
            // cancellation.
            this.cancelled = true;
            if (this.file != null) {
                this.file.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * PACKAGE_NAME and PREFS_FILE hold the same string. The first is the action prefix and the
     * second names the status preferences file.
     */
    private static final String PACKAGE_NAME = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager";
    private static final String PREFS_FILE = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.galrotia.lagunatallengkapoffline.Audio219406.PlaylistManager.broadcast.ERROR";

    /**
     * Senders and receivers must use these exact keys, so a key cannot be changed on one side
     * alone.
     */
    private static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread. file holds the most recent loader, for
     * either a load or a save.
     */
    private volatile Playlist.PlaylistLoader file;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The field is static, so it outlives each service instance and is shared by every caller of
     * the static accessors.
     */
    private static Playlist currentPlaylist;
}
