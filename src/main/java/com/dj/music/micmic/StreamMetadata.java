/*
 * Holds the seven values that ShoutcastInfoTask.parse reads. The fields are final, so an instance
 * never changes after construction. The shared empty instance has all counts, status and bitrate
 * at 0 and an empty title.
 */
package com.dj.music.micmic;

/**
 * What a Shoutcast v1 server reports on its status page 7.html. The one instance empty() returns
 * stands for "no metadata".
 */
public class StreamMetadata {
    /**
     * Status 0 here also reads as off the air.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream has a source, 0 when it is off the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
