/*
 * Supplies player settings as static lookups; the context argument is not read, so every caller
 * gets the same type.
 */
package com.pririlio.lagu.malaysia.music;

import android.content.Context;

/**
 * Player settings. The app has no setting for the player type, so it is fixed.
 */
public final class PodcastPreferences {
    private PodcastPreferences() { }

    /** Always STREAM: the screens only ever stream. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
