/*
 * Static access to the audio screens' shared settings. So far it holds only the chosen PlayerType,
 * which is stored under its enum name.
 */
package com.syvovia.fernandes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by the audio screens, kept in their own preferences file.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM when nothing is stored; valueOf throws for a stored name that is not a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and every caller that uses this
        // file name shares the same store.
        SharedPreferences prefs = context.getSharedPreferences("com.syvovia.fernandes.PodcastPreferences",
                Context.MODE_PRIVATE);
        // A stored "CACHED", for example, returns PlayerType.CACHED only if that constant exists;
        // an empty or unknown name throws IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
