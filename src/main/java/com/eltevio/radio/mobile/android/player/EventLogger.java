/*
 * Implements the ExoPlayer player, audio renderer, metadata and media source listener interfaces
 * only to log each event as one line under a shared tag. It keeps no state, so one instance can be
 * registered with several components at once. Player errors, load errors and audio underruns go to
 * the error level, with their throwables where there are any; everything else goes to the debug
 * level.
 */
package com.eltevio.radio.mobile.android.player;

import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.IOException;

/**
 * Logs the player, audio renderer, metadata and media source events, one line each.
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener,
        MetadataOutput, ExtractorMediaSource.EventListener, AdaptiveMediaSourceEventListener {

    private static final String TAG = "== EventLogger ->";

    public EventLogger(MappingTrackSelector trackSelector) {
        // Tracks are not logged, so the selector is not kept.
    }

    /**
     * Only the event name is logged, not the timeline or manifest.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Log.d(TAG, "timelineChanged");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // The track groups and selections themselves are not logged.
        Log.d(TAG, "tracksChanged");
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        Log.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // The playback state is logged as its raw int constant.
        Log.d(TAG, "state [" + playWhenReady + ", " + playbackState + "]");
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Log.d(TAG, "repeatMode [" + repeatMode + "]");
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Log.d(TAG, "shuffleModeEnabled [" + shuffleModeEnabled + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Passing the exception logs its full stack trace.
        Log.e(TAG, "playerFailed", error);
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // The reason is logged as its raw int constant.
        Log.d(TAG, "positionDiscontinuity [" + reason + "]");
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d(TAG, "playbackParameters " + playbackParameters);
    }

    @Override
    public void onSeekProcessed() {
        Log.d(TAG, "seekProcessed");
    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {
        // The decoder counters are not logged, here or when audio is disabled.
        Log.d(TAG, "audioEnabled");
    }

    @Override
    public void onAudioSessionId(int audioSessionId) {
        Log.d(TAG, "audioSessionId [" + audioSessionId + "]");
    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs,
            long initializationDurationMs) {
        // Only the decoder name is logged; the two timing values are dropped.
        Log.d(TAG, "audioDecoderInitialized [" + decoderName + "]");
    }

    @Override
    public void onAudioInputFormatChanged(Format format) {
        // The format's toString gives the logged text.
        Log.d(TAG, "audioFormatChanged " + format);
    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Logged at the error level, unlike the other audio events, with the buffer size, its
        // length in milliseconds and the time since the sink was last fed.
        Log.e(TAG, "audioTrackUnderrun [" + bufferSize + ", " + bufferSizeMs + ", "
                + elapsedSinceLastFeedMs + "]");
    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {
        Log.d(TAG, "audioDisabled");
    }

    @Override
    public void onMetadata(Metadata metadata) {
        // The metadata's toString gives the logged text.
        Log.d(TAG, "metadata " + metadata);
    }

    @Override
    public void onLoadError(IOException error) {
        // Logged at the error level with its stack trace. The player goes on as its own logic
        // decides; logging here changes nothing.
        Log.e(TAG, "loadError", error);
    }
}
