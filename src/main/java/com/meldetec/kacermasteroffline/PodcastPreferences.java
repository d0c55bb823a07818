/*
 * Looks up the stream type the user chose in the app's default shared preferences.
 */
package com.meldetec.kacermasteroffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the player settings from the default shared preferences.
 */
final class PodcastPreferences {

    /** The StreamType name saved under "stream_type"; STREAM when unset. */
    static StreamType getStreamType(Context context) {
        // A stored name that is not a StreamType constant throws IllegalArgumentException from
        // valueOf.
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name()));
    }
}
