/*
 * Covers loading, expanding and saving a playlist, each with in-progress, finished, error and
 * cancelled outcomes, plus FRESH, STALE and NOT_FOUND.
 */
package com.dj.music.micmic;

/**
 * What a playlist manager is doing or last did with its playlist. The managers store it in their
 * preferences by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
