/*
 * Has the one value STREAM, so every player type streams.
 */
package com.dj.music.micmic;

/**
 * How the audio player gets its tracks. Remote tracks are streamed.
 */
public enum PlayerType {
    STREAM
}
