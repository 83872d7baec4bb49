/*
 * Runs one load request: it checks the named file, reads it into a fresh AudioCacheMap and, unless
 * the service was stopped meanwhile, registers that map with AudioCacheService. Every path ends in
 * exactly one reply built from the request intent.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache file named by EXTRA_FILENAME and registers its map with AudioCacheService under
 * that name. Replies LOADED, FILE_NOT_FOUND, ERROR, or CANCELLED when the service is stopped during
 * the load.
 */
public class AudioCacheLoader extends CacheIntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String reply;
        // A missing file is answered as not found rather than as an error, and nothing is
        // registered.
        if (!getFileStreamPath(fileName).exists()) {
            reply = AudioCacheService.BROADCAST_FILE_NOT_FOUND_LOADER;
        } else {
            try (InputStream in = openFileInput(fileName)) {
                AudioCacheMap cache = new AudioCacheMap(null);
                cache.load(in);
                if (cancelled) {
                    reply = AudioCacheService.BROADCAST_CANCELLED_LOADER;
                } else {
                    AudioCacheService.putCacheMap(fileName, cache);
                    reply = AudioCacheService.BROADCAST_LOADED_LOADER;
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                reply = AudioCacheService.BROADCAST_ERROR_LOADER;
            }
        }
        send(reply(reply, intent));
    }
}
