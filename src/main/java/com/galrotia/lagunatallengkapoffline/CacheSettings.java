/*
 * Static answers to whether the offline cache can be used: availability follows the external
 * storage state, and automatic download of queued tracks is always on.
 */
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
     * Whether the screens start the downloads left queued; there is no setting to turn it off.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
