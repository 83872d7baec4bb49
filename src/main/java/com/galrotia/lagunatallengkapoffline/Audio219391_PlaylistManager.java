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
 * IntentService runs each queued Intent one at a time on a single worker thread. onStartCommand()
 * and onDestroy() run on the main thread, so the fields they share with onHandleIntent() are
 * volatile.
 */
public class Audio219391_PlaylistManager extends IntentService {
    private static final String PlaylistManager_ACTION_LOAD =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.action.LOAD";
    private static final String PlaylistManager_ACTION_EXPAND =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.action.EXPAND";
    private static final String PlaylistManager_ACTION_SAVE =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.action.SAVE";
    private static final String PlaylistManager_ACTION_CANCEL =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.action.CANCEL";

    private static final String PlaylistManager_PLAYLIST_LOADED =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PlaylistManager_PLAYLIST_EXPANDED =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * These broadcast actions and the STATUS and PLAYLIST_ID extra keys are package-visible so
     * receivers can match them. LOADED and EXPANDED stay private to this class.
     */
    static final  String PlaylistManager_PLAYLIST_SAVED =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final  String PlaylistManager_ERROR =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.broadcast.ERROR";
    static final  String PlaylistManager_PLAYLIST_NOT_LOADED =
            "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String PREFIX = "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager.";

    // Name of the SharedPreferences file holding the current status.
    private static final String PlaylistManager_GENERAL = "com.galrotia.lagunatallengkapoffline.Audio219391.PlaylistManager";

    // Prefix of the names of Intent extras.
    private static final String EXTRA_PREFIX = "com.galrotia.lagunatallengkapoffline.PlaylistManager.";

    // Currently loaded or expanded Playlist.
    private static Playlist sCurrentPlaylist = null;

    private static final String PlaylistManager_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String PlaylistManager_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final  String PlaylistManager_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PlaylistManager_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PlaylistManager_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PlaylistManager_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PlaylistManager_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PlaylistManager_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Name of key containing the playlist ID included in broadcasts.
    static final  String PlaylistManager_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // ********* Preferences keys. *********
    private static final String PREFS_SESSION_STATUS = "STATUS";

    /**
     * Mirrors the value last written to preferences by updateStatus(). broadcastError() reads this
     * field, so the status must be updated before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;// set true in onStartCommand(); checked in onHandleIntent()

    private LocalBroadcastManager mBroadcastManager;

    public Audio219391_PlaylistManager() {
        super("Audio219391_PlaylistManager");
    }

// Create and return an Intent for an ACTION_LOAD Intent that loads a File
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = null;

        result = new Intent(PlaylistManager_ACTION_LOAD, null, context, Audio219391_PlaylistManager.class);

        result.putExtra(PlaylistManager_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist(). The one-day default
        // in onHandleIntent() applies only when this extra is absent.
        result.putExtra(PlaylistManager_MAX_AGE_MILLISECS, (long)0);

        return result;
    }

    // Load the File identified by filename, and return the loaded Playlist. If an error occurs,
    // set status and return null.
    //
    // NOTE: Doesn't check cancelled or loader! Those are checked in onHandleIntent() below.
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Create a new PlaylistLoader. If a different loader already exists, it's replaced.
        loader = new Playlist.PlaylistLoader();

        if (null == loader) {
            // No loader, so just return null to report failure.
        } else {
            PlaylistStatus newStatus;

            try {
                // The time is taken before load() runs, so a slow load does not add to the file's
                // measured age.
                long timeNow = System.currentTimeMillis();

                loader.load(this, filename);

                // If loading was cancelled or failed, null is returned. A cancel leaves the
                // status LOADING, as set by onHandleIntent(); a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // A negative age means lastModified is later than timeNow. That counts as stale
                // only when maxAgeMillis > 0. Example: with maxAgeMillis 86400000 (24 * 60 * 60 *
                // 1000), a file 90000000 ms old is STALE.
                long fileAgeMillis = timeNow - loader.timestamp;

                // Reject a file older than maxAgeMillis, or one with an impossible age.
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }

                result = loader.getPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);

                // Give AudioService the freshly-loaded Playlist.
                AudioService.onPlaylistLoaded(result);
                return result;

            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Only the two catch branches reach this line. Success and the early returns have
            // already set the status or left it as it was.
            updateStatus(newStatus);
        }

        return result;
    }

    // Return the current PlaylistStatus status, saved in PlaylistManager_GENERAL preferences
    static PlaylistStatus readStatus(ContextWrapper context) {
        // The stored string must be a PlaylistStatus name, or valueOf() throws
        // IllegalArgumentException. updateStatus() always writes name(). A missing key yields
        // UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_GENERAL, MODE_PRIVATE);

        if (null != prefs && prefs.contains(PREFS_SESSION_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREFS_SESSION_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    // Return the string identifying this class as the source of PlaylistManager preferences.
    public static String getPrefix() {
        return PREFIX;
    }

    // Set currently loaded Playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    // Save playlist to filename. If there is no Playlist or no filename, or saving fails,
    // set status and broadcast an error Intent.
    private void savePlaylist(Playlist playlist, String filename) {
        // The status starts as the current one, so a successful save that returns early leaves it
        // unchanged.
        PlaylistStatus newStatus = status;
        boolean errorOccurred = false;

        // A null, empty or whitespace-free filename check: null and "" are both treated as "no
        // filename". The error broadcast then carries the filename as given, which may be null.
        if (null == playlist || null == filename || "".equals(filename)) {
// No Playlist! Or no filename to save to!

            newStatus = PlaylistStatus.ERROR_SAVING;
            errorOccurred = true;
        } else {
            updateStatus(PlaylistStatus.SAVING);

            // Create a new PlaylistLoader holding the Playlist to be saved.
            // If a different loader already exists, it's replaced.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;

            } else {
                try {
                    loader.save(this, filename);

                    // Signal successful completion.
                    newStatus = PlaylistStatus.SAVED;

                    // The status is SAVED before the broadcast, so receivers calling readStatus()
                    // already see it.
                    updateStatus(newStatus);

                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(PlaylistManager_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(PlaylistManager_FILENAME, filename);

                    mBroadcastManager.sendBroadcast(broadcastIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    newStatus = PlaylistStatus.ERROR_SAVING;
                    errorOccurred = true;
                }
            }
        }

        if (errorOccurred) {

            // The status must be set before broadcastError(), which copies the status field into
            // the Intent.
            updateStatus(newStatus);

            broadcastError(filename, null);
        }
    }

    // Update current PlaylistStatus to newStatus and save it in PlaylistManager_GENERAL preferences.
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Save the new status in preferences
        SharedPreferences prefs = getSharedPreferences(PlaylistManager_GENERAL, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(PREFS_SESSION_STATUS, newStatus.name());
                // commit() writes synchronously, so readStatus() called from other components
                // right after this sees the new value.
                editor.commit();
            }
        }
    }

    // Utility function to broadcast an Intent describing an error that occurred in
    // this service. Include filename, and/or playlistId if these are supplied.
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(PlaylistManager_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PlaylistManager_STATUS, status.name());

        if (null != filename) {
            // Include filename if caller supplies it.
            broadcastIntent.putExtra(PlaylistManager_FILENAME, filename);
        }

        if (null != playlistId) {
            // Include playlistId if caller supplies it.
            broadcastIntent.putExtra(PlaylistManager_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    // Return the currently loaded Playlist, or null if no Playlist
    // has been loaded.
    static Playlist getCurrentPlaylist() {
        return  sCurrentPlaylist;
    }


    // Return true if PlaylistManager is expanding a Playlist.
    static boolean isExpanding(ContextWrapper context) {
        // All three status queries read preferences rather than the field, so they work from any
        // Context even when this service is not running.
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    // Return true if PlaylistManager is in the process of loading or expanding a Playlist.
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);

        return (thisStatus == PlaylistStatus.LOADING || thisStatus == PlaylistStatus.EXPANDING);
}

    // Return true if PlaylistManager is in the process of saving or expanding a Playlist.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus thisStatus = readStatus(context);

        return (thisStatus == PlaylistStatus.SAVING || thisStatus == PlaylistStatus.EXPANDING);
    }

    // ---------- Service lifecycle methods. ----------

    @Override
    public void onCreate() {
        super.onCreate();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any load operation in progress, unless saving.
        if (status != PlaylistStatus.SAVING) {
            if (null != loader) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Stop any expand operation in progress.
        if (null != expander) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    // Called when a new Intent is received by this Service.
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (PlaylistManager_ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so even an invalid request passes
                // through LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PlaylistManager_FILENAME);
                // Default maximum age: one day.
                final long maxAgeMillis = intent.getLongExtra(PlaylistManager_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist newPlaylist = null;

                if (null == filename || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    // Note: newPlaylist will be null if loadPlaylist() fails, for any reason.
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Report cancellation if the service was cancelled or the
                    // loader or expander has been stopped.
                    if (cancelled || (null != loader && loader.isCancelled()) ||
                            (null != expander && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (null != newPlaylist) {
                        if (null != newPlaylist) {
                            // Broadcast an Intent saying that a new Playlist has successfully
                            // been loaded to sCurrentPlaylist.
                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(PlaylistManager_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // sCurrentPlaylist is set before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist() get the new one.
                            sCurrentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(PlaylistManager_FILENAME, filename);
                            broadcastIntent.putExtra(PlaylistManager_PLAYLIST_ID, newPlaylist.id);

                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
// If newPlaylist is null, loading did not produce a Playlist
// (failed, stopped, or the file was stale). Broadcast the current status.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(PlaylistManager_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING. It stays
                        // LOADING if the loader stopped or had not finished.
                        broadcastIntent.putExtra(PlaylistManager_STATUS, status.name());

                        broadcastIntent.putExtra(PlaylistManager_FILENAME, filename);

                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // A local copy is used so that a concurrent setCurrentPlaylist() does not change
                // which Playlist is expanded.
                Playlist originalPlaylist = sCurrentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistId = null;

                if (null != originalPlaylist) {
                    originalPlaylistId = originalPlaylist.id;

                    // All four resource IDs must be supplied. Their default of 0 is not a valid
                    // resource, and getStringArray(0) throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(PlaylistManager_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PlaylistManager_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PlaylistManager_DESCRIPTIONS_RES_ID, 0);
                    final int types19Id = intent.getIntExtra(PlaylistManager_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(PlaylistManager_FILENAME);
                    // A null filename passes the "" test. With the flag set, savePlaylist() then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PlaylistManager_SAVE_AFTER_EXPANDING, false);
                    Resources r = null;


                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylist.id);
                        return;

                    } else {

                        if (null != originalPlaylist) {

                            // Get Resources that have the ID's of the resources we want to access.
                            r = getResources();

                            if (null != r) {
                                // Create a new Expander to append arrays of files to original Playlist.
                                expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                        originalPlaylist.name);

                                if (null != expander) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] types = r.getStringArray(types19Id);

                                    // Copy the playback state from originalPlaylist.
                                    expander.position = originalPlaylist.position;

                                    expander.playOrder = originalPlaylist.playOrder;

                                    expander.currentEntry = originalPlaylist.currentEntry;

                                    expander.repeatMode = originalPlaylist.repeatMode;

                                    // Append files/titles/etc. from the resource arrays.
                                    expandedPlaylist = expander.expand(files, titles, descriptions, types)
                                            .build();
                                }
                            }
                        }// endif null != originalPlaylist
                    }

                    // The stopped state is checked after expanding, because a cancel can stop the
                    // expander while append() runs.
                    if (null != expander && expander.isCancelled()) {
                        // The expander was stopped, so this operation was cancelled.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);

                    } else if (null != expandedPlaylist) {
// The loaded Playlist has been successfully
// expanded with the new filename, titles, descriptions.

                        updateStatus(PlaylistStatus.EXPANDED);

                        // Give AudioService the expanded Playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = null;

                        if (null != expandedPlaylist) {
                            // Broadcast an Intent saying that the Playlist has finished expanding.
                            broadcastIntent = new Intent();

                            broadcastIntent.setAction(PlaylistManager_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded Playlist becomes current before the broadcast, as on
                            // load.
                            sCurrentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(PlaylistManager_PLAYLIST_ID, expandedPlaylist.id);

                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded Playlist to filename. savePlaylist()
                            // sets/updates the status and broadcasts any error.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // There is no loaded Playlist to expand, so the error broadcast carries no
                    // playlist ID.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PlaylistManager_ACTION_SAVE.equals(action)) {
                // savePlaylist() sets SAVING again when there is something to save. A null current
                // Playlist or filename ends in ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                // savePlaylist() reports an error if there is no current Playlist.
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(PlaylistManager_FILENAME));

            } else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    // Set cancelled immediately and stop loader and expander, so that onHandleIntent()
    // sees the cancellation after its current operation.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            String action = intent.getAction();
// When we receive a cancel intent, stop loading and expanding.
            if (PlaylistManager_ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the Intent arrives, even while the
                // worker is busy, so a running load or expand sees the stop.
                cancelled = true;


                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (null != expander) {
                    expander.cancel();
                }

                stopSelf();
            }// endif PlaylistManager_ACTION_CANCEL
        }// endif (null != intent)

        // The CANCEL Intent is still queued by the superclass. onHandleIntent() then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
