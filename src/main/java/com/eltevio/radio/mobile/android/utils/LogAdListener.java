/*
 * Ad listener that writes each ad lifecycle callback to the log under one tag, adding the error
 * code when loading fails, and otherwise keeps the AdListener defaults.
 */
package com.eltevio.radio.mobile.android.utils;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

/**
 * Ad listener that only logs the ad events.
 */
public class LogAdListener extends AdListener {

    private static final String TAG = "== LogAdListener ->";

    @Override
    public void onAdClosed() {
        Log.i(TAG, "=== onAdClosed()");
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The code is logged as the raw integer the ads library passes.
        Log.i(TAG, "=== onAdFailedToLoad() => " + errorCode);
    }

    @Override
    public void onAdLeftApplication() {
        Log.i(TAG, "=== onAdLeftApplication()");
    }

    @Override
    public void onAdOpened() {
        Log.i(TAG, "=== onAdOpened()");
    }

    @Override
    public void onAdLoaded() {
        Log.i(TAG, "=== onAdLoaded()");
    }
}
