/*
 * Reads PLAYER_TYPE by name and falls back to STREAM when it is unset. A stored name that matches
 * no PlayerType constant makes valueOf throw IllegalArgumentException.
 */
package com.dj.music.micmic;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the app's default preferences.
 */
public class PodcastPreferences {
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
