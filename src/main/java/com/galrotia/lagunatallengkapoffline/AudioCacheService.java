/*
 * Keeps per-file maps of cached audio items and drives the helper services that load, save,
 * download and update them, reporting each outcome to clients over in-process local broadcasts.
 * Callers start it with the ACTION_* intents or bind to it and call its public methods. Work goes
 * to AudioCacheLoader, AudioCacheSaver, FileDownloader and AudioCacheUpdater, and their replies
 * come back to the four inner receivers registered in onCreate. The active map is cacheMap under
 * currentFileName, while a static name-to-map table lets helpers and later instances reach maps by
 * file name. Timestamps track unsaved changes, and a count of active downloads keeps the service
 * in the foreground until the last one ends, when a pending save is started.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingCacheRequest {

    /**
     * Actions understood by onStartCommand; an intent with any other action falls through with no
     * effect.
     */
    public static final String ACTION_START = "com.galrotia.lagunatallengkapoffline.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.galrotia.lagunatallengkapoffline.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.galrotia.lagunatallengkapoffline.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.galrotia.lagunatallengkapoffline.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.galrotia.lagunatallengkapoffline.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.galrotia.lagunatallengkapoffline.AudioCache.action.DELETE";
    /**
     * Intent extra keys shared by the requests sent to helpers, the replies received from them and
     * the broadcasts sent to clients.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.galrotia.lagunatallengkapoffline.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FILE =
        "com.galrotia.lagunatallengkapoffline.extra.FILE";
    public static final String EXTRA_FILENAME =
        "com.galrotia.lagunatallengkapoffline.extra.FILENAME";
    public static final String EXTRA_KEY =
        "com.galrotia.lagunatallengkapoffline.extra.KEY";
    public static final String EXTRA_ERROR_MESSAGE =
        "com.galrotia.lagunatallengkapoffline.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS =
        "com.galrotia.lagunatallengkapoffline.extra.STATUS";
    public static final String EXTRA_TIMESTAMP =
        "com.galrotia.lagunatallengkapoffline.extra.TIMESTAMP";
    public static final String EXTRA_PATH =
        "com.galrotia.lagunatallengkapoffline.extra.PATH";
    public static final String EXTRA_FROM_URI =
        "com.galrotia.lagunatallengkapoffline.extra.FROM_URI";
    public static final String EXTRA_TO_PATH =
        "com.galrotia.lagunatallengkapoffline.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE =
        "com.galrotia.lagunatallengkapoffline.extra.OVERWRITE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
        "com.galrotia.lagunatallengkapoffline.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_AUTOPLAY =
        "com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
        "com.galrotia.lagunatallengkapoffline.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_MERGE_AND_DELETE =
            "com.galrotia.lagunatallengkapoffline.extra.MERGE_AND_DELETE";
    public static final String EXTRA_PROGRESS_BYTES =
            "com.galrotia.lagunatallengkapoffline.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES =
            "com.galrotia.lagunatallengkapoffline.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER =
            "com.galrotia.lagunatallengkapoffline.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.galrotia.lagunatallengkapoffline.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Actions of the broadcasts this service sends to its own clients; every one of them carries
     * CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_SAVED =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DELETED =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_CANCELLED =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.galrotia.lagunatallengkapoffline.AudioCache.broadcast.ERROR";

    /**
     * Replies from AudioCacheSaver, handled by AudioCacheSaverReceiver.
     */
    public static final String BROADCAST_SAVED_SAVER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED_SAVER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheSaver.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR_SAVER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheSaver.broadcast.ERROR";

    /**
     * Replies from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
     */
    public static final String BROADCAST_LOADED_LOADER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED_LOADER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_FILE_NOT_FOUND_LOADER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR_LOADER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheLoader.broadcast.ERROR";

    /**
     * Replies from AudioCacheUpdater, handled by AudioCacheUpdaterReceiver.
     */
    public static final String BROADCAST_SAVED_UPDATER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED_UPDATER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR_UPDATER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Request action sent to AudioCacheUpdater when a download finishes for a cache file other
     * than the current one.
     */
    public static final String ACTION_SET_DOWNLOADED_UPDATER =
        "com.galrotia.lagunatallengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Replies from FileDownloader, handled by FileDownloaderReceiver.
     */
    public static final String BROADCAST_DOWNLOADED_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.broadcast.ERROR";
    /**
     * Request action sent to FileDownloader by cancelDownload.
     */
    public static final String ACTION_CANCEL_DOWNLOADER =
        "com.galrotia.lagunatallengkapoffline.FileDownloader.action.CANCEL";

    /**
     * The caches by file name
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * In-process broadcast manager used both to register the four receivers and to send every
     * client broadcast; it is set in onCreate, so nothing here may broadcast before that.
     */
    LocalBroadcastManager broadcaster;

    /**
     * Each receiver is created and registered once in onCreate, then unregistered and set to null
     * in onDestroy; the null checks keep both steps from running twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file whose load is in flight, or empty; startLoader refuses a second load of the
     * same name, and the loader replies clear it.
     */
    private String loadingFileName;
    /**
     * Name of the file whose save is in flight, or empty; startSaver skips a second save of the
     * same name, and only saver replies for this name are acted on.
     */
    private String savingFileName;
    /**
     * Wall-clock time of the latest status change or merge; the map counts as dirty while this is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time at which the in-flight save began; on success it becomes lastSaveTime, so changes made
     * during the save still count as unsaved.
     */
    private long saveStartTime;
    /**
     * Name of the file behind cacheMap; empty until the first switchTo, and compared with
     * EXTRA_AUDIO_CACHE_FILENAME to tell whether a helper reply concerns the current cache.
     */
    private String currentFileName = "";
    /**
     * URIs whose download is known here and has not yet ended; created lazily and reset to null
     * once emptied, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() and not yet ended; while above zero the service stays in the
     * foreground, and each end path decrements it and clamps it at zero.
     */
    private int activeDownloads;
    /**
     * File whose load waits until the in-flight save ends; the saver receiver starts that load and
     * clears this name.
     */
    private String queuedFileName = "";

    /**
     * Registers cache under fileName in the shared static table, creating the table on first use;
     * a null cache removes the entry instead, and a null or empty name is ignored. The table is a
     * ConcurrentHashMap, so single puts and gets on it need no extra locking.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cache) {
        if (fileName != null && !fileName.isEmpty()) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && !fileName.isEmpty() && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Starts a save of the current map only when a change is newer than the last completed save;
     * it runs whenever the last active download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            long millis = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Example: a change at 1005 after a save that began at 1000 leaves lastChangeTime 1005 above
     * lastSaveTime 1000, so the map stays dirty.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Records in private preferences that fileName should not be loaded again; ensureLoaded reads
     * the same "notfound_" key and skips such names. apply updates the in-memory preferences at
     * once and writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first placed in the static table
     * under that name. A call for the name already being saved is ignored, and savingFileName and
     * saveStartTime are set before the start so the later reply can be matched.
     * ContextCompat.startForegroundService uses startForegroundService on Android O and later and
     * startService before.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && !fileName.isEmpty() && cache != null
                && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With no map registered under fileName, a fresh map is registered at once and a load is
     * started; if reviseCaches is set, it first takes the current map's entries. With a registered
     * map, listeners are re-attached and, if reviseCaches is set, the current map's entries are
     * merged into it.
     */
    private void switchCache(String fileName, boolean reviseCaches) {
        AudioCacheMap cache = getCacheMap(fileName);
        if (cache == null) {
            // The map in use before the switch is kept aside so its entries can be merged into the
            // fresh map.
            AudioCacheMap gathered = cacheMap;
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            if (reviseCaches && gathered != null) {
                cacheMap.merge(gathered);
            }
            putCacheMap(fileName, cacheMap);
            // The load runs asynchronously; its LOADED reply calls this method again with
            // reviseCaches set, because currentFileName is set to this name below, and that call
            // then finds the map registered here.
            startLoader(fileName);
        } else {
            // Listeners are attached again because onDestroy clears them from the map it held, and
            // a map taken from the shared table may still be without them.
            cache.cacheListener = mapListener;
            cache.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself.
            if (reviseCaches && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }

    /**
     * Turns FileDownloader replies into item status changes, client broadcasts and
     * pending-download bookkeeping. A reply is applied to cacheMap when it names the current cache
     * file or cacheMap already holds the URI; the pending set and the foreground count are
     * released only when it names the current file or the URI is pending here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean freeService;
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the extra is missing; download() fills it with the file name current at
            // request time, so a reply that arrives after a switch to another file no longer
            // counts as current.
            boolean isCurrentCache = (fileName != null
                    && fileName.equals(currentFileName));
            // DOWNLOADING is tested in its own if; the else-if chain that follows finds no match
            // for it.
            if (BROADCAST_DOWNLOADING_DOWNLOADER.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is recorded as pending even if this instance did not start it;
                    // adding a URI already in the set leaves a single entry.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if (BROADCAST_DOWNLOADED_DOWNLOADER.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // When autoplay was requested, the PendingIntent passed through from
                        // download() is fired; a PendingIntent that was cancelled is ignored.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            Parcelable parcel =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            PendingIntent downloadIntent = (PendingIntent) parcel;
                            if (downloadIntent != null) {
                                try {
                                    downloadIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                    }
                    // This must be worked out before the URI is removed from pendingDownloads
                    // below, since isPending is false afterwards. Example: a reply for another
                    // cache file whose URI was started here gives false || true, so the count
                    // still drops.
                    freeService =
                            isCurrentCache || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // When the last active download ends, the count is clamped at zero, a save of
                    // any unsaved changes starts and the foreground notification is removed.
                    if (freeService) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A download recorded for another cache file is not written into cacheMap, so
                    // the original extras are forwarded to AudioCacheUpdater with the file name,
                    // key and path set again; its reply arrives at AudioCacheUpdaterReceiver.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && !fileName.isEmpty() && fromUri != null
                                && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent downloadIntent = new Intent(ACTION_SET_DOWNLOADED_UPDATER, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                downloadIntent.putExtras(intent.getExtras());
                            }
                            downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            downloadIntent.putExtra(EXTRA_KEY, fromUri);
                            downloadIntent.putExtra(EXTRA_PATH, toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, downloadIntent);
                        }
                    }
                }
            }
            else
            if (BROADCAST_PROGRESS_DOWNLOADER.equals(action)) {
                // Progress is shown only for items of the current cache or items cacheMap holds.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()
                        && (isCurrentCache || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                    String path = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the last path segment is shown, looking for forward slashes first and
                    // then backslashes. Examples: "/a/b/track.mp3" gives "track.mp3", "track.mp3"
                    // stays as it is, and a null path gives empty text.
                    String relativePath = "";
                    if (path != null) {
                        int idx = path.lastIndexOf('/');
                        if (idx < 0) {
                            idx = path.lastIndexOf('\\');
                        }
                        if (idx >= 0) {
                            relativePath = path.substring(idx + 1);
                        } else {
                            relativePath = path;
                        }
                    }
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    // The byte counts are narrowed to int for setProgress, and a missing extra
                    // reads as 0. Posting under the same id that startForeground used updates the
                    // foreground notification in place.
                    builder.setContentText(relativePath)
                            .setProgress((int)total, (int)progress, false);
                    Notification notification = builder.build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if (BROADCAST_CANCELLED_DOWNLOADER.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    // The item is marked CANCELLED when it belongs to cacheMap; the pending set
                    // and the count are then released by the same rule as a finished download.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if (BROADCAST_ERROR_DOWNLOADER.equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && !fromUri.isEmpty()) {
                    // A non-empty message from the downloader is passed on with the URI; otherwise
                    // a generic error with an empty file extra is sent.
                    if (isCurrentCache || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage =
                                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader replies. Plain loads make the loaded map current; merge-and-delete loads,
     * requested by ensureLoaded, fold another file's entries into the current map and then remove
     * that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_LOADED_LOADER.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && !fileName.isEmpty()) {
                    // In merge-and-delete mode the loaded file's map absorbs the current map,
                    // takes its place under currentFileName, and the file on disk and its table
                    // entry are then removed.
                    boolean mergeAndDelete =
                            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                    false);
                    if (mergeAndDelete) {
                        boolean stateChanged = false;
                        // A reply naming the current file is ignored in this mode, as is one whose
                        // map is not found in the table.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCacheMap(fileName);
                            if (cache != null) {
                                cache.cacheListener = mapListener;
                                cache.statusListener = statusListener;
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // The merged map is stored under the current name, not the loaded
                                // one, so the table entry for the current file points at the
                                // merged result.
                                putCacheMap(currentFileName, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs as a background task and its
                                // result is not used.
                                File deleteFile = getFileStreamPath(fileName);
                                String deletePath = deleteFile.getAbsolutePath();
                                if (deleteFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean deleted) {
                                        }
                                    }).execute(deletePath);
                                }
                                // Marking the name as not found stops ensureLoaded from asking for
                                // the deleted file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                stateChanged = true;
                            }
                        }
                        // The merge counts as a change, so the merged map is dirty and the next
                        // saveIfChanged saves it.
                        if (stateChanged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else
                    if (fileName.equals(currentFileName)) {
                        // A plain load is applied only while its file is still current; for that
                        // file switchCache finds the registered map and merges in whatever the
                        // current map gathered during the load. A reply for a file switched away
                        // from is dropped and loadingFileName stays as it is.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // The change is stamped after the merge, so the combined map is saved
                        // later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else
            if (BROADCAST_CANCELLED_LOADER.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else
            if (BROADCAST_FILE_NOT_FOUND_LOADER.equals(action)) {
                // For merge-and-delete the missing file is only marked not found, so ensureLoaded
                // stops requesting it, and no error is sent.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if (BROADCAST_ERROR_LOADER.equals(action)) {
                // Errors during a merge-and-delete load are ignored; for a plain load only the
                // file still being loaded produces a client error.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete =
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE,
                                false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Finishes the bookkeeping begun by startSaver and then starts any queued load, whether the
     * save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SAVED_SAVER.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for other names are dropped, so a stale reply cannot clear the guard of
                // the save in flight.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // lastSaveTime takes the start time rather than now, so changes made while
                    // saving keep the map dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if (BROADCAST_CANCELLED_SAVER.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled or failed save leaves lastSaveTime as it was, so the map stays dirty
                // and the next saveIfChanged saves it again.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else
            if (BROADCAST_ERROR_SAVER.equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads forwarded to AudioCacheUpdater because they belonged to a
     * cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_SAVED_UPDATER.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent travels with the forwarded extras and is fired
                    // here; a cancelled one is ignored.
                    if (autoplay) {
                        Parcelable parcel = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        PendingIntent downloadIntent = (PendingIntent) parcel;
                        if (downloadIntent != null) {
                            try {
                                downloadIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // FileDownloaderReceiver has already removed this URI from the pending set
                    // when it forwarded the download, so then only the broadcast is sent and the
                    // count is not decremented again.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else
            if (BROADCAST_CANCELLED_UPDATER.equals(action)) {
                // Cancel and error replies only release the pending entry and the count; no client
                // broadcast is sent for them.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else
            if (BROADCAST_ERROR_UPDATER.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives file deletion results from AudioCacheMap and reports them to clients. It is
     * declared before cacheMap because field initializers run in order and cacheMap's initializer
     * passes it in.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    /**
     * The cache map object holding the state of all cached files in the collection
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Each item status change stamps lastChangeTime, making the map dirty, then broadcasts the new
     * state and forwards it to listener when one is set. It is attached to the current map in
     * onCreate, switchCache and the merge-and-delete path.
     */
    private Listener statusListener = new Listener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Receiver of forwarded status changes; while null, nothing is forwarded.
     */
    private PendingCacheRequest.Listener listener;

    /**
     * Creates the set lazily; adding a URI that is already present leaves one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O; the "audio_cache" id must match the one in
        // getNotificationBuilder. Low importance with no badge, lights or vibration keeps progress
        // quiet, and VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally sets cacheMap; this check also keeps the shared EMPTY
        // instance from being given this service's listeners.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;
        // A filter with CATEGORY_DEFAULT still accepts intents that carry no category, because
        // only the intent's categories must all appear in the filter.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_DOWNLOADED_DOWNLOADER);
            filter.addAction(BROADCAST_DOWNLOADING_DOWNLOADER);
            filter.addAction(BROADCAST_PROGRESS_DOWNLOADER);
            filter.addAction(BROADCAST_CANCELLED_DOWNLOADER);
            filter.addAction(BROADCAST_ERROR_DOWNLOADER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVED_SAVER);
            filter.addAction(BROADCAST_CANCELLED_SAVER);
            filter.addAction(BROADCAST_ERROR_SAVER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // The in-flight names are reset at registration, so a new instance never waits on
                // a save or load started by an earlier one.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_LOADED_LOADER);
            filter.addAction(BROADCAST_FILE_NOT_FOUND_LOADER);
            filter.addAction(BROADCAST_CANCELLED_LOADER);
            filter.addAction(BROADCAST_ERROR_LOADER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_SAVED_UPDATER);
            filter.addAction(BROADCAST_CANCELLED_UPDATER);
            filter.addAction(BROADCAST_ERROR_UPDATER);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     * The service should clean up any resources it holds (threads, registered receivers, etc) at this point.
     * Upon return, there will be no more calls in to this Service object and it is effectively dead.
     * Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper replies arriving during teardown are no
        // longer delivered here.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes start a final save; startSaver places the map in the static table for
        // the saver, so it lives on after this instance.
        saveIfChanged();

        if (cacheMap != null) {
            // The listeners reference this service, so they are cleared to keep a map held in the
            // static table from calling back into a destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.cacheListener = null;
        }

        // With cacheMap null the public getters return their defaults, and download, deleteCached
        // and cancelDownload do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * This is called if the service is currently running and the user has removed a task that
     * comes from the service's application.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the ACTION_* intents; ACTION_START and ACTION_SET_ITEM only bring the service up.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start requests are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else
        if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to the current file; when there is no current
            // file either, startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // Without EXTRA_ONLY_IF_CHANGED the save always runs; with it, only a dirty map is
            // saved.
            if (!onlyIfChanged || isDirty()) {
                saveCacheFor(fileName);
            }
        }
        else
        if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Uses the same fallback to the current file; startLoader ignores a name that is still
            // null or empty.
            startLoader(fileName);
        }
        else
        if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }
        else
        if (action.equals(ACTION_DOWNLOAD)) {
            // downloads an item from a given URI, saves it in the local cache and
            // optionally overwrites an existing cached item with the same URI
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            Parcelable parcel = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            PendingIntent downloadIntent = (PendingIntent)parcel;
            // The PendingIntent, when present, goes on to the downloader and comes back with the
            // DOWNLOADED reply, where it is fired if autoplay is set.
            download(uri, overwrite, autoplay, downloadIntent);
        }
        else
        if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(uri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this instance, through which clients reach
        // the public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Switching to the current file does nothing. Otherwise the current map is registered and
     * saved under its own name before switchCache replaces it, with no merge. The very first
     * switch merges instead, so entries added before any file was chosen move into the first
     * file's map; with cacheMap null, switchCache runs without a merge.
     */
    public final void switchTo(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cacheMap);
                    saveCacheFor(currentFileName);
                } else {
                    // very first cache being switched to is just loaded, not saved
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Folds another file's entries into the current map: names marked not found and the current
     * file are skipped, and the loader is told to merge and delete, which AudioCacheLoaderReceiver
     * carries out. It uses startService and leaves loadingFileName untouched.
     */
    public final void ensureLoaded(String fileName) {
        // see if the file was already found or not found
        if (fileName.length() > 0) {
            boolean filenameNotFound = false;
            if (fileName.length() > 0) {
                SharedPreferences pref = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (pref != null) {
                    filenameNotFound = pref.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!filenameNotFound && !fileName.equals(currentFileName)) {
                // load the file so that it gets merged into the current cache
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                // file gets deleted after loading, see @AudioCacheLoaderReceiver
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Saves the current map under the given name; startSaver ignores a null or empty name and a
     * name already being saved.
     */
    private void saveCacheFor(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * A load already in flight for the same name is not started twice; a queued entry for that
     * name is cleared because the load now runs.
     */
    final void startLoader(String fileName) {
        if (fileName != null && !fileName.isEmpty() && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * A download with no overwrite, no autoplay and no PendingIntent; returns whatever download
     * returns.
     */
    public final boolean queueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true without side effects when uri is already pending, so no second counter
     * increment or notification happens. Otherwise activeDownloads is incremented and the service
     * enters the foreground when the downloader is started. Returns false when
     * cacheMap or uri is missing, or when CacheSettings reports unavailable.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // audio is downloaded via the background file downloader service
        // and saved in the current local cache
        if (isPending(uri)) {
            // The early return also skips the status change, the count and the notification, so a
            // URI is never counted twice while it is pending.
            return true;
        }
        boolean downloadOK = true;
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached item is reused only while its file is still on disk; a map entry whose file
            // has gone falls through to a fresh download.
            if (!overwrite && cacheMap.isInCache(uri)) {
                String toPath = cacheMap.getFilePath(uri);
                File file = new File(toPath);
                if (file.exists()) {
                    // send already in cache message with where it is
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }

            // When CacheSettings reports unavailable, no status changes and false is returned.
            if (CacheSettings.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                File mapFolder = new File(cacheMap.getDirectory()); // audio folder
                mapFolder.mkdirs(); // make sure it exists
                // The generated name is stored in the item before getFilePath is read for
                // EXTRA_TO_PATH.
                String path = cacheMap.generateFileName(uri); // generate a filename for this audio
                cacheMap.setFileName(uri, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(uri));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // The file name current at request time travels with the request so that each
                // reply can be matched to its cache even after a switch.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader is always sent false here; the overwrite argument only decides
                // whether the already-in-cache shortcut above is skipped.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> headers = new ArrayList<>();
                headers.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, headers);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count is raised and the service enters the foreground before the downloader
                // starts, so every reply that decrements it finds it raised first.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // The URI is recorded as pending after the start; the DOWNLOADING reply adds it
                // again, which leaves one entry.
                addPendingDownload(uri);
            }
            else {
                downloadOK = false;
            }
        }
        else {
            downloadOK = false;
        }
        return downloadOK;
    }

    /**
     * These setters forward to cacheMap and do nothing once onDestroy has cleared it.
     */
    public final void setProgress2(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setDownloadedFlag(String uri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, value);
        }
    }

    /**
     * The builder is made once and reused, so each progress update only changes its text and
     * progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The "audio_cache" channel id matches the channel created in onCreate.
            // setOnlyAlertOnce keeps repeated updates from alerting again, and setOngoing keeps
            // the notification from being swiped away.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    /**
     * Returns true whenever the key is in the cache, although an existing file is removed later by
     * a background task whose result arrives as broadcastDeleted or an error broadcast. A file
     * already gone resets the flag and status at once, with no broadcast. Returns false when
     * cacheMap is null, the key is empty, CacheSettings is unavailable or the key is not cached.
     */
    public final boolean deleteCached(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (CacheSettings.isAvailable()) {
                if (cacheMap.isInCache(key)) {
                    final String path = cacheMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean success) {
                                    if (success) {
                                        // The callback runs after the task ends, so the item is
                                        // reset only once the file is gone; a failed delete leaves
                                        // the item as it was.
                                        cacheMap.setDownloaded(key, false);
                                        cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                        broadcastDeleted(key, path);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                path));
                                    }
                                }
                            }).execute(path);
                            return true;
                        } else {
                            cacheMap.setDownloaded(key, false);
                            cacheMap.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * False for a null URI and whenever no download is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    /**
     * Only items still QUEUED or DOWNLOADING are cancelled; the downloader's CANCELLED reply,
     * handled in FileDownloaderReceiver, sets the status and releases the count. Other states, an
     * empty URI or a missing map are ignored.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(ACTION_CANCEL_DOWNLOADER, null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns CacheItem.empty() rather than null when no map is active.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns false when no map is active.
     */
    public final boolean hasItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(uri);
        }
        return false;
    }

    /**
     * Returns false when no map is active.
     */
    public final boolean isInCache(String uri) {
        if (cacheMap != null) {
            return cacheMap.isInCache(uri);
        }
        return false;
    }

    /**
     * Returns an empty string when no map is active.
     */
    public final String getFilePath(String uri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(uri);
        }
        return "";
    }

    /**
     * Client broadcasts about one item carry its URI as EXTRA_FROM_URI and the local path as
     * EXTRA_TO_PATH.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sent both for a download into the current cache and, through the updater, for one saved into
     * another cache file.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Tells clients that the requested item already has a file on disk and where it is, instead of
     * downloading it.
     */
    private void broadcastAlreadyInCache(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic error: EXTRA_FILE is empty and no message extra is set, which sets it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same as broadcastError() but with the given file in EXTRA_FILE.
     */
    private void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error naming the URI or file in EXTRA_FILE, with a readable message in EXTRA_ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, so a receiver can turn it back with
     * CacheItem.CacheState.valueOf.
     */
    private void broadcastStatusChange(String file, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a plain load has become the current map or a merge-and-delete load has been folded
     * into it.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent once the saver confirms the save of fileName.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a load or a save of fileName was cancelled; one action serves both cases.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

}
