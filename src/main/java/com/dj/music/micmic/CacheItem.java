/*
 * Holds the audio cache's record of one remote track in public mutable fields. copy() gives a
 * separate record with the same four values. empty() always returns the same shared instance, so a
 * change to its fields reaches every caller.
 */
package com.dj.music.micmic;

/**
 * What the audio cache records of one remote track: its status, its downloaded file and where its
 * playback was left.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        /** Downloaded before, ready to play from the cache. */
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheStatus state = CacheStatus.NONE;
    /** True when cacheFile holds the whole track. */
    public boolean complete;
    /** The full path of the downloaded file, or "" before a download. */
    public String cacheFile = "";
    /** Where playback was left, in milliseconds. */
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }

    /**
     * Copies field by field, so later changes to either record leave the other as it was.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.complete = complete;
        item.cacheFile = cacheFile;
        item.progress = progress;
        return item;
    }
}
