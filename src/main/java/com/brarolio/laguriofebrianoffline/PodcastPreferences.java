/*
 * Reads the player type by its enum name from the default shared preferences, giving STREAM when
 * unset; valueOf throws on an unknown stored name.
 */
package com.brarolio.laguriofebrianoffline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
