package com.galrotia.lagunatallengkapoffline;

import android.os.Environment;

/**
 * Settings of the offline cache.
 */
public final class CacheSettings {

    /**
     * The cached files live on external storage (AudioCacheMap.getDirectory), so the cache is
     * available only while it is mounted.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Offline caching is on in this app: a track downloaded earlier counts as cached while its
     * file is there.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * A download left queued (the app stopped before it ran) is started again when a screen
     * finds it.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
