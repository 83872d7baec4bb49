/*
 * Runs one save request: it looks up the map AudioCacheService holds under the file name and
 * writes it to the app's private file of that name. Each start goes foreground before being handed
 * to the base class, and every path ends in one reply.
 */
package com.galrotia.lagunatallengkapoffline;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map AudioCacheService registered under EXTRA_FILENAME to that file. Replies SAVED,
 * ERROR, or CANCELLED when the service is stopped before it starts. Started as a foreground
 * service.
 */
public class AudioCacheSaver extends CacheIntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        String reply;
        // The stop is checked once, before writing; a save already under way finishes and replies
        // saved.
        if (cancelled) {
            reply = AudioCacheService.BROADCAST_CANCELLED_SAVER;
        } else if (cache == null) {
            // With no registered map nothing is written, so the file keeps its earlier contents.
            reply = AudioCacheService.BROADCAST_ERROR_SAVER;
        } else {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.save(out);
                reply = AudioCacheService.BROADCAST_SAVED_SAVER;
            } catch (IOException | JSONException e) {
                reply = AudioCacheService.BROADCAST_ERROR_SAVER;
            }
        }
        send(reply(reply, intent));
    }
}
