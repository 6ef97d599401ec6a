/*
 * Fixed player settings: the context is not consulted and the player type is always STREAM.
 */
package com.mivorio.dev455392.app938495;

import android.content.Context;

/** Player preferences of the app. */
public final class PlayerPreferences {

    private PlayerPreferences() {
    }

    /** The player type to use; streaming is the only one this app offers. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
