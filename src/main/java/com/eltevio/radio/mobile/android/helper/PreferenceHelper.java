/*
 * Static getters and setters for two keys in the default SharedPreferences. Writes use apply,
 * which updates the in-memory values at once and saves to disk later, so a read right after a set
 * sees the new value.
 */
package com.eltevio.radio.mobile.android.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default shared preferences.
 */
public class PreferenceHelper {

    private static final String DISPLAY_ONLY_FAVORITES = "display_only_favorites";
    private static final String LAST_RADIOS_UPDATE_TIME = "last_radios_update_time";

    private static SharedPreferences getPreferences(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean getDisplayOnlyFavorites(Context ctx) {
        // Defaults to false, meaning all stations are shown until the user changes it.
        return getPreferences(ctx).getBoolean(DISPLAY_ONLY_FAVORITES, false);
    }

    public static void setDisplayOnlyFavorites(Context ctx, boolean displayOnlyFavorites) {
        getPreferences(ctx).edit().putBoolean(DISPLAY_ONLY_FAVORITES, displayOnlyFavorites).apply();
    }

    /**
     * Milliseconds since the epoch of the last station list download, 0 when there was none.
     */
    public static long getLastRadiosUpdateTime(Context ctx) {
        return getPreferences(ctx).getLong(LAST_RADIOS_UPDATE_TIME, 0L);
    }

    public static void setLastRadiosUpdateTime(Context ctx, long time) {
        // GetRadioListAsync compares this value with System.currentTimeMillis, so it must use the
        // same clock.
        getPreferences(ctx).edit().putLong(LAST_RADIOS_UPDATE_TIME, time).apply();
    }
}
