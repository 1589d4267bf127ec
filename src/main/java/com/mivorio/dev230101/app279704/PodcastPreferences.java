/*
 * Reads the playback mode from the default shared preferences, falling back to STREAM; a stored
 * name that matches no PlaybackMode makes valueOf throw IllegalArgumentException.
 */
package com.mivorio.dev230101.app279704;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
    private static final String KEY_PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYBACK_MODE, PlaybackMode.STREAM.name());
        return PlaybackMode.valueOf(name);
    }
}
