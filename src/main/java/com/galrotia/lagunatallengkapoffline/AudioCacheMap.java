/*
 * Keeps the per-track cache records of one cache file in memory, keyed by the track's uri, and
 * writes or reads them as one JSON object. Readers get a blank CacheItem for unknown keys, while
 * every setter creates the record through obtain. Status changes go to statusListener. When a file
 * is renamed, the old copy is deleted in the background and the outcome is sent to cacheListener.
 * generateFileName and isTaken pick file names that no file and no other record already use.
 */
package com.galrotia.lagunatallengkapoffline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of one cache file: its items by key (the track's uri), whose files are named under
 * the cache directory. Saved and loaded as one JSON object by key.
 */
public class AudioCacheMap {

    public interface Listener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Either listener may be null; every call checks before notifying.
     */
    public Listener cacheListener;
    public PendingCacheRequest.Listener statusListener;

    // Read by the saver's worker thread while the service changes it
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(Listener listener) {
        cacheListener = listener;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galrotia.lagunatallengkapoffline/files/audio").getPath();
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a blank item that is not stored, so reading never adds records; the
        // setters go through obtain instead.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isInCache(String key) {
        return getItem(key).downloaded;
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The statusListener hears of each change of state.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = obtain(key);
        // Only a real change is reported: setting DOWNLOADED twice notifies once, and the record
        // is created even when nothing is reported.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * A new name replacing another deletes the file of the old one; the cacheListener hears how
     * that went.
     */
    public void setFileName(final String key, String fileName) {
        CacheItem item = obtain(key);
        String oldName = item.fileName;
        item.fileName = fileName;
        // An empty old name, or the same name again, deletes nothing; the record already holds the
        // new name before the delete starts.
        if (oldName.length() > 0 && !oldName.equals(fileName)) {
            final String path = new File(getDirectory(), oldName).getPath();
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean success) {
                        if (cacheListener != null) {
                            cacheListener.onFileDeleted(key, path, success);
                        }
                    }
                }).execute(path);
            }
        }
    }

    /**
     * Empty when the item has no file name.
     */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The uri's last segment, numbered ("song-1.mp3") while a file or another item holds it.
     */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and hyphen become underscores,
        // and a uri with no last segment is named audio.
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // A dot at the start does not count as an extension. A segment "a b.mp3" gives base "a_b"
        // and extension ".mp3", so taken names go on as "a_b-1.mp3", "a_b-2.mp3", while ".mp3"
        // alone gives ".mp3-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String fileName = name;
        for (int i = 1; isTaken(uri, fileName); i++) {
            fileName = base + "-" + i + extension;
        }
        return fileName;
    }

    private boolean isTaken(String key, String fileName) {
        // A file on disk counts whoever owns it; among the records, only those of other keys
        // count.
        if (new File(getDirectory(), fileName).exists()) {
            return true;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the other map's items, as the newer, except where they would replace a downloaded
     * item by one that is not.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            // A downloaded record here survives only against another downloaded one. If it is
            // downloaded here and not in the other map, it is kept; if only the other is
            // downloaded, it is replaced. Records are put as they are, so both maps then hold the
            // same CacheItem objects.
            if (item == null || !item.downloaded || entry.getValue().downloaded) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public void save(OutputStream out) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each record stores only state, downloaded, fileName and progress; the listeners are
            // not saved.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress));
        }
        out.write(json.toString().getBytes("UTF-8"));
    }

    public void load(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read before parsing, since JSONObject needs the complete text.
        for (int count; (count = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, count);
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // A missing field throws JSONException and an unknown state name throws
            // IllegalArgumentException from valueOf; records read before the failure stay in the
            // map.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.downloaded = entry.getBoolean("downloaded");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            // Loaded records replace records of the same key and leave the others, and no
            // statusListener hears of them.
            items.put(key, item);
        }
    }

    /**
     * Creates and stores a default record on the first write to a key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
