package com.eltevio.radio.mobile.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.FixedTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.player.EventLogger;
import com.eltevio.radio.mobile.android.utils.BitmapsCache;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Background Service that streams a Radio.
 *
 */
public class RadioService extends Service
        implements
        AudioManager.OnAudioFocusChangeListener,
        ExoPlayer.EventListener,
        AudioRendererEventListener {

    // Logger
    private static final String TAG = "== RadioService ->";

    // Listener to be implemented by the parent client, to receive Radio events
    public interface RadioServiceListener {
        void onUpdateCurrentRadio(Radio radio);
        void onUpdateRadioState(Radio radio, boolean playing, int state);
        void onError(Exception e);
    }

    // Binder returning this service instance to bound clients
    public class RadioServiceBinder  extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    // Audio manager instance
    private AudioManager mAudioManager;
    // Wifi manager instance
    private WifiManager mWifiManager;
    // Wifi lock instance
    private WifiManager.WifiLock mWifiLock;
    // Notification built id
    private static final int NOTIFICATION_ID = 23061983;
    // Notification manager instance
    private NotificationManager mNotificationManager;
    // Current Radio volume
    private int mVolume = 0;
    // True from a duck to the next gain, while the stream volume is lowered to 1
    private boolean ducked;
    // Current played Radio
    private Radio mRadio;

    // Application class instance
    private MainApplication mMainApplication;

    // Cookie Manager
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // Cookies are accepted only from the server that sent them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Media player objects
    private Handler mMainHandler;
    private SimpleExoPlayer mMediaPlayer;
    private EventLogger mEventLogger;
    /**
     * True when the player needs a new media source before it can play: after it is created, after
     * stopRadio and after a player error.
     */
    private boolean mMediaPlayerNeedsPrepare;

    private MappingTrackSelector trackSelector;

    // Client listener
    private RadioServiceListener serviceListener;

    // Binder given to clients
    private final IBinder mBinder = new RadioServiceBinder();

    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Static, so these flags are shared by every instance. resumePlaying is set when focus is lost
     * and used up on the next focus gain.
     */
    private static boolean resumePlaying = false;
    private static boolean wasPlaying = false;

    /**
     * onCreate
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "=== onCreate() => " + this.toString());
        super.onCreate();

        mMainApplication = (MainApplication)getApplication();

        // Get the WIFI manager
        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Create a Wifi lock
        mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioServicelock");

        // Get the Audio manager
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Get the notification manager
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Initialize the cookie manager.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            // Installed as the default for the whole process, and only when another handler is in
            // place, so a recreated service does not install it again.
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Initialize Handlers
        mMainHandler = new Handler();

        // Initialize Media player track selector
        TrackSelection.Factory trackSelectionFactory = new FixedTrackSelection.Factory();
        // A fixed selection plays one chosen track per group and never switches adaptively.
        trackSelector = new DefaultTrackSelector(trackSelectionFactory);
    }

    /**
     * onBind
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "=== onBind() => " + this.toString());

        // Acquire Wifi lock
        if (!mWifiLock.isHeld())
            mWifiLock.acquire();

        // Show Notification
        Notification notification = buildNotification();
        // While a client is bound, the service runs in the foreground with the ongoing
        // notification.
        startForeground(NOTIFICATION_ID, notification);

        return mBinder;
    }

    /**
     * onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "=== onStartCommand() => " + this.toString());

        if (intent != null) {
            if ("action_stop".equals(intent.getAction())) {
                // User wants to stop the stream from the Notification
                stopRadio();

            } else if ("action_close".equals(intent.getAction())) {
                // User wants to close the app
                this.stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * onUnbind
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "=== onUnbind() => " + this.toString());

        // Release Wifi lock
        if (mWifiLock.isHeld())
            mWifiLock.release();

        return super.onUnbind(intent);
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "=== onDestroy() => " + this.toString());

        // The player is released before focus is given up and the notification is removed.
        releasePlayer();
        abandonAudioFocus();

        mNotificationManager.cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    /**
     * Set the service listener
     * @param listener - a RadioServiceListener listener
     */
    public final void setServiceListener(RadioServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Set a new Radio to play
     * @param radio - a valid Radio object
     */
    public void setRadio(Radio radio) {
        // radio must not be null, since equals is called on it. Choosing the current radio again
        // leaves the running stream alone.
        if (!radio.equals(mRadio)) {
            // mRadio must be set before preparePlayer, because buildMediaSource reads its stream
            // URL.
            mRadio = radio;

            // Re-Prepare Media Player
            releasePlayer();
            // The new stream is prepared but not started; playRadio starts it. releasePlayer has
            // already cleared wasPlaying.
            preparePlayer(false);

            // Track as a current Radio playing
            mMainApplication.trackSelectedRadio(radio);

            // Notify listeners
            serviceListener.onUpdateCurrentRadio(mRadio);

            // Update notification
            updateRadioNotification();
        }
    }

    /**
     * Play Radio
     */
    public void playRadio() {
        // Request Audio Focus
        requestAudioFocus();

        // Stream Radio
        preparePlayer(true);

        // Track as playing
        wasPlaying = true;
    }

    /**
     * Pause Radio
     */
    public void pauseRadio() {
        // The player and its loaded source are kept, so playing again resumes without a new
        // prepare.
        preparePlayer(false);
        wasPlaying = false;
    }

    /**
     * Stop Radio
     */
    public void stopRadio() {
        // Focus is given up first, so no later focus change is delivered for a stopped stream.
        abandonAudioFocus();
        if (mMediaPlayer != null) {
            mMediaPlayer.setPlayWhenReady(false);
            // stop() drops the loaded media. The flag below makes the next preparePlayer build the
            // source again from the current radio.
            mMediaPlayer.stop();
            mMediaPlayer.seekTo(/* positionMs= */ 0);
            mMediaPlayerNeedsPrepare = true;
        }
        wasPlaying = false;
    }

    /**
     * Returns whether the Radio is playing or not
     * @return boolean
     */
    public boolean isPlaying() {
        // Needs a player. Before the first setRadio or playRadio, mMediaPlayer is null.
        return mMediaPlayer.getPlaybackState() == ExoPlayer.STATE_READY
                && mMediaPlayer.getPlayWhenReady();
    }

    /**
     * Update Radio notification
     */
    private void updateRadioNotification() {
        Notification notification = buildNotification();
        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Build a Notification with the current Radio description
     * @return the Notification
     */
    private Notification buildNotification() {
        Intent notifyIntent = new Intent(this, RadioActivity.class);
        // Tapping the notification brings the existing RadioActivity to the front instead of
        // stacking a new one.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and no flags, so every rebuild reuses the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.img_radio_w);

        if (mRadio != null && mRadio.getLogo() != null) {
            notificationBuilder.setLargeIcon(BitmapsCache.getBitmap(mRadio.getLogo()));

        } else {
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            // The launcher icon is scaled to the platform's large notification icon size.
            Bitmap bm = Bitmap.createScaledBitmap(icon,
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width),
                    getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height), false);

            icon.recycle();

            notificationBuilder.setLargeIcon(bm);

        }

        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(getString(R.string.app_name));

        if (mRadio != null)
            notificationBuilder.setContentText(mRadio.getName());

        notificationBuilder.setTicker(getString(R.string.app_name));
        // Ongoing, so the user cannot swipe the notification away while the service runs.
        notificationBuilder.setOngoing(true);
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        return notificationBuilder.build();
    }

    /**
     * Request audio focus
     * @return true if the focus was correctly set
     */
    public boolean requestAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Abandon current audio focus
     * @return true all went ok
     */
    public boolean abandonAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                mAudioManager.abandonAudioFocus(this);
    }

    /**
     * Function called after an audio focus change
     * @param focusChange - the focus change triggered
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored until a radio has been set.
        if (mRadio != null) {
            switch (focusChange) {
                // Restores the volume saved at the last loss or duck.
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Resume playback
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_GAIN");

                    // Restore previous Radio volume
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVolume, 0);
                    ducked = false;

                    // Resume playing
                    if (resumePlaying) {
                        // Cleared before playRadio, so a second gain does not restart playback the
                        // user stopped.
                        resumePlaying = false;
                        playRadio();
                    }

                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: stop playback
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS");

                    // Save Radio volume, unless a duck has saved it
                    if (!ducked) {
                        mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    // Must be read before stopRadio, which sets wasPlaying to false; otherwise
                    // playback would never resume on the next gain.
                    resumePlaying = wasPlaying;

                    // Stop Radio stream
                    stopRadio();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time, but we have to stop
                    // playback. We don't release the media player because playback
                    // is likely to resume
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT");

                    // Save Radio volume, unless a duck has saved it
                    if (!ducked) {
                        mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    }

                    // Read before pauseRadio, which clears wasPlaying.
                    resumePlaying = wasPlaying;

                    // Pause the stream
                    pauseRadio();
                    break;
                // Sets the system music stream volume to 1. The saved level is put back on the
                // next focus gain.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    Log.i(TAG, "=== onAudioFocusChange() => AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");

                    // Save Radio volume
                    mVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    // Decrease the volume till min
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                    ducked = true;
                    break;
            }
        }
    }

    /**
     * Player State Changed callback
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Called for every player state change. The listener must already be set.
        serviceListener.onUpdateRadioState(mRadio, playWhenReady, playbackState);
        updateRadioNotification();
    }

    /**
     * Player Error Occurred callback
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // Prepare Player again
        mMediaPlayerNeedsPrepare = true;

        // The next preparePlayer builds a new source, because a player that has failed needs a new
        // prepare.
        serviceListener.onError(error);
    }

    /**
     * The callbacks below exist only to satisfy the listener interfaces and do nothing.
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onAudioEnabled(DecoderCounters counters) {

    }

    @Override
    public void onAudioSessionId(int audioSessionId) {

    }

    @Override
    public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioInputFormatChanged(Format format) {

    }

    @Override
    public void onAudioDisabled(DecoderCounters counters) {

    }

    @Override
    public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

    }

    /**
     * Creates the player if needed, prepares it and sets whether it plays when ready
     *
     * @param playWhenReady
     */
    private void preparePlayer(boolean playWhenReady) {
        // The player is created once and kept until releasePlayer. It uses the track selector made
        // in onCreate.
        if (mMediaPlayer == null) {
            mMediaPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
            mMediaPlayer.addListener(this);

            // A new player has no media yet, so it must be prepared.
            mMediaPlayerNeedsPrepare = true;

            mEventLogger = new EventLogger(trackSelector);

            mMediaPlayer.addListener(mEventLogger);
            // The player keeps one audio debug listener, the last one set: the event logger.
            mMediaPlayer.setAudioDebugListener(this);
            mMediaPlayer.setAudioDebugListener(mEventLogger);
            mMediaPlayer.setMetadataOutput(mEventLogger);
        }

        // The source is rebuilt only when flagged, so pausing and playing again keeps the stream
        // that is already loaded.
        if (mMediaPlayerNeedsPrepare) {
            MediaSource mediaSource = buildMediaSource();
            mMediaPlayer.prepare(mediaSource);
            mMediaPlayerNeedsPrepare = false;
        }

        mMediaPlayer.setPlayWhenReady(playWhenReady);
    }

    /**
     * Releases the player
     */
    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // The logger belongs to the released player; a new one is made with the next player.
            mEventLogger = null;

        }

        wasPlaying = false;
    }

    /**
     * Builds the media source matching the current Radio stream url
     */
    private MediaSource buildMediaSource() {
        MediaSource mediaSource;

        final String radioUrl = mRadio.getStreamUrl();
        Uri uri = Uri.parse(radioUrl);

        // RTSP and RTMP URLs get a data source factory built for this URI, while the other
        // branches share the app's generic one.
        if (radioUrl.startsWith("rtsp") || radioUrl.startsWith("rtmp")) {
            DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(uri);
            mediaSource =  new ExtractorMediaSource(uri, mediaDataSourceFactory,
                    new DefaultExtractorsFactory(), mMainHandler, mEventLogger);

        }  else if (radioUrl.endsWith("m3u") || radioUrl.endsWith("m3u8")) {
            DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(true);
            mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, mMainHandler, mEventLogger);

        } else if (radioUrl.endsWith("ism") || radioUrl.endsWith("isml")) {
            DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(false);
            mediaSource = new SsMediaSource(uri, mediaDataSourceFactory,
                    new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mMainHandler, mEventLogger);

        } else if (radioUrl.endsWith(".mpd")) {
            DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(false);
            mediaSource = new DashMediaSource(uri, mediaDataSourceFactory,
                    new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mMainHandler, mEventLogger);

        } else {
            // Anything else is treated as a progressive stream, and the default extractors detect
            // the container format from the data.
            DataSource.Factory mediaDataSourceFactory = buildDataSourceFactory(true);
            mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory,
                    new DefaultExtractorsFactory(), mMainHandler, mEventLogger);
        }

        return mediaSource;

    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // Passes no meter when bandwidth measuring is not wanted.
        return mMainApplication.buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Returns a {@link DataSource.Factory}.
     */
    private DataSource.Factory buildDataSourceFactory(Uri uri) {
        return mMainApplication.buildDataSourceFactory(BANDWIDTH_METER, uri);
    }

}
