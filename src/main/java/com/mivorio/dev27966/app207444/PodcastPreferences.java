package com.mivorio.dev27966.app207444;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings for playback, kept in the app's default shared preferences.
 */
public class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    /**
     * The stored name of a PlayerType constant; STREAM while nothing is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return PlayerType.valueOf(prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
