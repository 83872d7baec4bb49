/*
 * Declares only a nested Listener, which is given a track's key and its new cache state.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * The cache requests a screen has pending with AudioCacheService, which implements this.
 */
public interface PendingCacheRequest {

    interface Listener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
