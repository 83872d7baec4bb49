package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the map AudioCacheService registered under EXTRA_FILENAME to that file. Replies SAVED,
 * ERROR, or CANCELLED when the service is stopped before it writes; each reply carries the
 * request's extras. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    // Set by onDestroy on the main thread, read by the worker
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // started with startForegroundService, so it must enter the foreground at once
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCacheMap(fileName);
        String reply;
        if (cancelled) {
            reply = AudioCacheService.BROADCAST_CANCELLED_SAVER;
        } else if (cache == null) {
            reply = AudioCacheService.BROADCAST_ERROR_SAVER;
        } else {
            try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                cache.save(out);
                reply = AudioCacheService.BROADCAST_SAVED_SAVER;
            } catch (IOException | JSONException e) {
                reply = AudioCacheService.BROADCAST_ERROR_SAVER;
            }
        }
        Intent result = new Intent(reply);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
