/*
 * Process-wide map from logo url to bitmap: putBitmap replaces any earlier entry for the same url,
 * nothing is ever removed, and getBitmap returns null for a url never put.
 */
package com.eltevio.radio.mobile.android.utils;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Station logos loaded by the list, by url, for the notification.
 */
public class BitmapsCache {

    private static final Map<String, Bitmap> sBitmaps = new HashMap<>();

    /**
     * Returns null when the logo has not been loaded.
     */
    public static Bitmap getBitmap(String url) {
        return sBitmaps.get(url);
    }

    public static void putBitmap(String url, Bitmap bitmap) {
        sBitmaps.put(url, bitmap);
    }
}
