/*
 * Reads the player type setting from the default shared preferences and falls back to STREAM.
 */
package com.ixlerel.dev470543.app722148;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's podcast settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {
    public static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none (or an unknown name) is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The names are matched by hand instead of with PlayerType.valueOf, so a stale or mistyped
        // stored name gives STREAM and does not throw an exception.
        String name = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values())
            if (type.name().equals(name))
                return type;
        return PlayerType.STREAM;
    }
}
