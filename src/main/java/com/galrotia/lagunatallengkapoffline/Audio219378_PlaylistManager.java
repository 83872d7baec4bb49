/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Status is kept in a volatile field and also persisted under
 * the "STATUS" key in private SharedPreferences, so the static helpers (getStatus, isLoading,
 * isSaving, isExpanding) can read it from any ContextWrapper without a service instance. The
 * loaded or expanded playlist lives in a static field shared by every instance; EXPAND and SAVE
 * act on that field, so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is
 * handled in onStartCommand, outside the work queue, by raising flags, cancelling the loader and
 * expander and stopping the service.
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

public class Audio219378_PlaylistManager extends IntentService {

    /**
     * Action names use the ".Audio219378.PlaylistManager." prefix, while extras use
     * ".PlaylistManager.extra." instead, so keys must be built from these constants rather than
     * retyped.
     */
    private static final String ACTION_PREFIX =
            "com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager.";

    /**
     * Name of the private preferences file. setStatus writes the current status name under key
     * "STATUS", and getStatus reads it back.
     */
    private static final String PREFERENCES_NAME =
            "com.galrotia.lagunatallengkapoffline.Audio219378.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.galrotia.lagunatallengkapoffline.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts, taken from the status
     * field at the moment of sending.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions extend the action prefix, for example ACTION_PREFIX + "broadcast.ERROR".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Replaced on every load and save and touched from onStartCommand and onDestroy on the main
     * thread while the worker thread uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives the instance, which is stopped once its queue drains; EXPAND and SAVE
     * read it instead of taking a playlist in the intent.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    public Audio219378_PlaylistManager() {
        super("Audio219378_PlaylistManager");
    }

    /**
     * In-memory copy of the status, read by the broadcasts. The static helpers read the persisted
     * copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never reset; stopSelf follows, so the next
     * started instance begins with false.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0L makes loadPlaylist accept a file of any age. Without this extra,
     * onHandleIntent falls back to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio219378_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;

    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio219378_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Sets the field first, then commits synchronously, so a getStatus call from another component
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus s) {

        this.status = s;

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }
    }

    /**
     * The status is read when the broadcast is built, so callers set the failure status before
     * calling this. Filename and id are added only when non-null.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.EXPANDING;

    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    static boolean isSaving(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Returns null when the file is stale, missing, unreadable or the load was cancelled, leaving
     * the reason in status. On success it also sets FRESH and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {

                // Taken before load so the time spent reading does not add to the age. Example:
                // maxAgeMillis 86400000 and a timestamp 90000000 ms before now gives age 90000000,
                // which exceeds the limit, so STALE.
                long now = System.currentTimeMillis();

                loader.load(Audio219378_PlaylistManager.this, filename);

                // A cancelled load sets no status here; it stays LOADING until onHandleIntent sees
                // the cancellation and sets CANCELLED_LOADING.
                if (!loader.isCancelled()) {

                    if (!loader.hasFailed()) {

                        // A timestamp later than now gives a negative age, which counts as stale
                        // unless maxAgeMillis is zero or less.
                        long age = now - loader.timestamp;

                        // a max age of zero or less accepts a playlist of any age
                        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {

                            playlist = loader.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            AudioService.onPlaylistLoaded(playlist);

                        } else {

                            setStatus(PlaylistStatus.STALE);

                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_LOADING);

                    }
                }

            } catch (FileNotFoundException ffe) {

                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // While saving, the loader is left running so the write can finish; a pending or running
        // expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {

            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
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

    /**
     * Runs on the worker thread, one intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The expander field can still hold a cancelled expander from an earlier
                    // EXPAND in this instance, which also marks this load as cancelled.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        Intent succeeded = new Intent();
                        succeeded.setAction(BROADCAST_PLAYLIST_LOADED);
                        succeeded.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist changes only on a successful load; a failed load keeps
                        // the previous playlist.
                        currentPlaylist = playlist;
                        succeeded.putExtra(EXTRA_FILENAME, filename);
                        succeeded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(succeeded);

                    } else {
                        Intent failed = new Intent();
                        failed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failed.addCategory(Intent.CATEGORY_DEFAULT);
                        failed.putExtra(EXTRA_STATUS, status.name());
                        failed.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(failed);
                    }

                } else {
                    // Reached for a null or empty filename, before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so the rest of this branch works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist basePlaylist = currentPlaylist;

                if (basePlaylist != null) {

                    String id = basePlaylist.id;

                    Playlist expandedPlaylist = null;

                    // All four ids must be supplied: the default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            expander = new Playlist.PlaylistExpander(
                                    basePlaylist.id,
                                    basePlaylist.name);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries the playback state over so the expanded playlist keeps
                                // the base playlist's position, order, entry and repeat mode.
                                expander.position = basePlaylist.position;
                                expander.playOrder = basePlaylist.playOrder;
                                expander.currentEntry = basePlaylist.currentEntry;
                                expander.repeatMode = basePlaylist.repeatMode;

                                expandedPlaylist = expander.
                                        expand(files, titles, descriptions, trackTypes).
                                        build();

                            }

                        }

                    }

                    // Checked after build returns, because a CANCEL can arrive while expand is
                    // running on this thread.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the expanded playlist, which also becomes
                        // currentPlaylist. The expanded broadcast goes out before any save starts.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {

                            Intent succeeded = new Intent();
                            succeeded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            succeeded.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            succeeded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(succeeded);

                        }

                        // savePlaylist moves the status from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, so after an expand with save the stored status reflects
                        // the save.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is shared at this moment; a null playlist or filename
                // ends in ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // cancelling is handled in onStartCommand()

            }
        }

    }

    /**
     * A successful save is the only path that returns early; any rejected argument or IOException
     * falls through to ERROR_SAVING and an error broadcast. The loader field is replaced by one
     * wrapping the given playlist, and because status is SAVING, onDestroy leaves it uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(Audio219378_PlaylistManager.this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent succeeded = new Intent();
                    succeeded.setAction(BROADCAST_PLAYLIST_SAVED);
                    succeeded.addCategory(Intent.CATEGORY_DEFAULT);
                    succeeded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(succeeded);

                    return;

                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the flags while
     * onHandleIntent is still busy. The intent still goes to super and is queued, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, so onDestroy then cancels any expander still pending or
                // running.
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
