/*
 * The record changes, keyed by a track's remote uri, that a client makes to the audio cache.
 * AudioCacheMap calls a StatusListener only when a track's status actually changes.
 */
package com.dj.music.micmic;

/**
 * The changes a client may make to the audio cache's records.
 */
public interface AudioCacheOperations {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setComplete(String fromUri, boolean complete);

    /** Sets where the track's playback was left, in milliseconds. */
    void setProgress(String fromUri, int progress);
}
