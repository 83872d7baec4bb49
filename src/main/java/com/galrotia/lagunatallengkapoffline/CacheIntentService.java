/*
 * Base of the cache's worker services. Each request is handled one at a time on the worker thread.
 * The reply goes out by local broadcast with a copy of the request's extras. A cancelled flag is
 * set when the service is destroyed, so a running job can check it and stop.
 */
package com.galrotia.lagunatallengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What AudioCacheService's helper services share: each reply is a local broadcast carrying the
 * request's extras, and work the service is stopped during is cancelled.
 */
abstract class CacheIntentService extends IntentService {

    // Set by onDestroy on the main thread, read by the worker
    volatile boolean cancelled;

    CacheIntentService(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * A service started with startForegroundService must enter the foreground at once.
     */
    void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra lets a receiver tell which request the reply answers by that
        // request's own extras.
        intent.putExtras(request);
        return intent;
    }

    void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
