/*
 * Holds one track's cache status as mutable public fields; empty() gives a fresh item with state
 * NONE, an empty file name and zero progress.
 */
package com.galrotia.lagunatallengkapoffline;

/**
 * What the cache knows of one track: its state, whether its file is downloaded, the file's name
 * in the cache directory and the playback position kept for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
