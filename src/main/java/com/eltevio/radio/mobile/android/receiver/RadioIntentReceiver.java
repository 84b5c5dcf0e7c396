/*
 * Turns the headphones-unplugged broadcast into a start request with the "action_stop" action for
 * RadioService, so the stream is stopped inside the service rather than in the receiver.
 */
package com.eltevio.radio.mobile.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import com.eltevio.radio.mobile.android.service.RadioService;

/**
 * Stops the stream when the audio output becomes noisy (headphones unplugged).
 */
public class RadioIntentReceiver extends BroadcastReceiver {

    private static final String TAG = "== RadioIntentReceiver ->";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null one, does nothing; calling equals on the constant means a
        // null action needs no separate check.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            Log.i(TAG, "=== onReceive() => ACTION_AUDIO_BECOMING_NOISY");
            Intent stopIntent = new Intent(context, RadioService.class);
            stopIntent.setAction("action_stop");
            context.startService(stopIntent);
        }
    }
}
