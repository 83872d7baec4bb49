/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, handling one
 * queued intent at a time and reporting each outcome through local broadcasts. The static
 * currentPlaylist ties the actions together: LOAD sets it, EXPAND uses it as the base and replaces
 * it, and SAVE writes it to a file. Each step records a PlaylistStatus in a volatile field and in
 * shared preferences, so readStatus and the isX helpers can query progress from any context.
 * Cancellation arrives through onStartCommand on the main thread and sets flags on the active
 * loader or expander, which onHandleIntent checks after the work returns. EXPAND needs an earlier
 * successful LOAD, or it fails with ERROR_EXPANDING.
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

public class Audio219389_PlaylistManager extends IntentService {
    /**
     * getActionPrefix builds on this value, and every ACTION_ constant begins with that prefix.
     */
    public static final String NS = "com.galrotia.lagunatallengkapoffline.Audio219389";

    /**
     * Set in onCreate, so it exists before any intent is handled; broadcasts sent through it stay
     * inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcast;

    public static final String EXTRA_FILENAME = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_ERROR = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.broadcast.ERROR";

    public static final String PREFS = "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand; nothing shown clears it, so later LOAD or EXPAND intents handled
     * by this instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, whether it was made for a load or a save, so cancel and
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives each service instance and stays readable through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio219389_PlaylistManager() {
        super("Audio219389_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because the check only runs
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219389_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = android.support.v4.content.LocalBroadcastManager.getInstance(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Execute playlist background load
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms (one day) applies only when the extra is absent;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Loading was cancelled - report it and exit
                if (cancelled || (fileStore != null && fileStore.isRunning()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If playlist returned by loadPlaylist is null - broadcast that it was not loaded
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    localBroadcast.sendBroadcast(broadcast);
                    return;
                }

                // If playlist has been loaded successfully, make it current and broadcast it
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // The current playlist is replaced only on success. This broadcast carries no
                    // status extra, and the stored status stays FRESH.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcast.sendBroadcast(broadcast);
                }
                return;
            }

            // Expand the playlist in the background
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a setCurrentPlaylist call during expansion
                // cannot change the base partway through.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = basePlaylist.id;
                // All four ids must name string-array resources: getStringArray throws
                // Resources.NotFoundException for an id it cannot resolve, including the default
                // 0.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes the empty-string test. If the flag is true,
                // savePlaylist then rejects the null and records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Use the current global playlist as a starting point for expansion
                Playlist newPlaylist = null;
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A new expander replaces the field on each EXPAND, so a cancel request
                        // reaches the one now running.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        if (expander != null) {
                            String files[] = resources.getStringArray(filesResourceId);
                            String titles[] = resources.getStringArray(titlesResourceId);
                            String descriptions[] = resources.getStringArray(descriptionsResourceId);
                            String trackTypes[] = resources.getStringArray(trackTypesResourceId);

                            // Copy the base playlist's state so the expanded playlist keeps the same
                            // folder, play order, current entry and repeat mode.
                            expander.folder = basePlaylist.folder;
                            expander.playOrder = basePlaylist.playOrder;
                            expander.currentEntry = basePlaylist.currentEntry;
                            expander.repeatMode = basePlaylist.repeatMode;
                            newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If expanding playlist was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Update global playlist and notify AudioService
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before currentPlaylist is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // If playlist expansion successful - broadcast it
                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                        localBroadcast.sendBroadcast(broadcast);
                    }

                    // If saveAfterExpanding - save the expanded playlist
                    if (saveAfterExpanding) {
                        // Saving runs within this same intent, so the final stored status becomes
                        // SAVED or ERROR_SAVING rather than EXPANDED.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    // Also reached when getResources returns null, because newPlaylist then stays
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }

            // Execute saving the current playlist to the file
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // queued.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            // Cancelling is handled in onStartCommand

            if (ACTION_CANCEL.equals(action)) {

                // A CANCEL intent still reaches this point because onStartCommand passes it on to
                // super, which queues it; the cancellation itself already happened there.
                return;
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader stored in fileStore, so cancel and onDestroy can reach the
     * save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        fileStore = new Playlist.PlaylistLoader(playlist);
        if (fileStore == null) {
            return;
        }
        try {
            fileStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            broadcast.putExtra(EXTRA_FILENAME, filename);
            localBroadcast.sendBroadcast(broadcast);
        } catch (IOException e) {
            // Only IOException is turned into ERROR_SAVING plus an error broadcast; other
            // exceptions leave the status at SAVING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * Receivers learn the reason from the STATUS extra, which carries the name of the current
     * status. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcast.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel acts on work in
        // progress at once instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // super queues every intent, cancels included, for onHandleIntent and returns the
        // IntentService restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted
        if (status != PlaylistStatus.SAVING) {
            // Only a loader that is still running or pending is marked cancelled; a finished one
            // is left as is.
            if (fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports
     * cancelled or failed after load. Status records which of these happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Each load gets a fresh loader stored in the field, so cancel and onDestroy act on this
        // load rather than on an older save.
        fileStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (fileStore != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long startTimestamp = System.currentTimeMillis();
                fileStore.load(this, filename);
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    setStatus(fileStore.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long lastModified = fileStore.timestamp;

                // Example: start 90,000,000 and lastModified 1,000 give an age of 89,999,000,
                // which is above a max of 86,400,000, so the result is STALE. A negative age,
                // meaning a timestamp later than the start, is also STALE.
                long playlistAge = startTimestamp - lastModified;
                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = fileStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears about the load here, before onHandleIntent checks for
                // cancellation.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus called right after from another component sees
     * the new value. Mode 0 is MODE_PRIVATE.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS, 0);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than the instance field, so they work without
     * a running service. A stored LOADING or EXPANDING stays until the next setStatus call.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        // Returns "com.galrotia.lagunatallengkapoffline.Audio219389.PlaylistManager.", the prefix
        // of the action and broadcast constants but not of the EXTRA_ ones.
        return NS + '.' + "PlaylistManager.";
    }

    /**
     * Replaces the shared playlist directly, without touching status or sending any broadcast.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
