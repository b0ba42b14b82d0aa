/*
 * Keeps one boolean in the default shared preferences. setRequesting writes it; getRequesting
 * reads it and returns false until it has first been written.
 */
package com.veldelia.brite.location;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Remembers whether location updates are requested.
 */
public final class LocationRequestHelper {

    private static final String KEY_REQUESTING = "location_updates_requested";

    private LocationRequestHelper() {
    }

    public static boolean getRequesting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REQUESTING, false);
    }

    public static void setRequesting(Context context, boolean requesting) {
        // apply writes to disk in the background; reads in this process see the new value at once.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_REQUESTING, requesting).apply();
    }
}
