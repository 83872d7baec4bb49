/*
 * Runs one update request. It finds the cache map for the named file, in memory or else read from
 * the file, marks the key as downloaded under the path's file name, and writes the whole map back.
 * A map read here is registered with AudioCacheService, so later requests change the same object.
 * Every handled request gets one reply.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records in the cache file EXTRA_AUDIO_CACHE_FILENAME, which need not be the one
 * AudioCacheService is on, that EXTRA_KEY is downloaded to EXTRA_PATH, and saves that file.
 * Replies SAVED, ERROR, or CANCELLED when the service is stopped before it starts. Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends CacheIntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped with no reply.
        if (!AudioCacheService.ACTION_SET_DOWNLOADED_UPDATER.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        String reply;
        if (cancelled) {
            reply = AudioCacheService.BROADCAST_CANCELLED_UPDATER;
        } else {
            try {
                // the map in memory, if that file has one, else the file's
                AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
                if (cache == null) {
                    // With neither a registered map nor a file, the key starts an empty map.
                    cache = new AudioCacheMap(null);
                    if (getFileStreamPath(fileName).exists()) {
                        try (InputStream in = openFileInput(fileName)) {
                            cache.load(in);
                        }
                    }
                    AudioCacheService.putCacheMap(fileName, cache);
                }
                // Only the file name of EXTRA_PATH is kept, since the map places files under its
                // own directory; a different earlier name has its file deleted.
                cache.setFileName(key, new File(path).getName());
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                    cache.save(out);
                }
                reply = AudioCacheService.BROADCAST_SAVED_UPDATER;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                reply = AudioCacheService.BROADCAST_ERROR_UPDATER;
            }
        }
        send(reply(reply, intent));
    }
}
