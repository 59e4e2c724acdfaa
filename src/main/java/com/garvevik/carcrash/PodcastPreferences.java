/*
 * Reads the player_type preference as a PlayerType name and uses STREAM when it is unset; any
 * other stored name makes valueOf throw.
 */
package com.garvevik.carcrash;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
