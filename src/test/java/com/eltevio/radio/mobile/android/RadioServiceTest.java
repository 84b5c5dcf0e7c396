/*
 * Robolectric tests of RadioService through the running app: the foreground notification, audio
 * focus changes with volume ducking, the close action, the headphones broadcast and every stream
 * kind on the station list. Helpers tap a row or send a focus change and then wait for the state
 * label, because the service reports changes to the activity asynchronously. The tall-screen
 * qualifier lets all five stations be laid-out rows, so each can be tapped.
 */
package com.eltevio.radio.mobile.android;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.service.RadioService;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static android.content.Context.AUDIO_SERVICE;
import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * RadioService's notification, audio focus and actions, the headphones
 * receiver and every stream kind through the app's data source factories.
 */
@Config(qualifiers = "h1000dp")
public class RadioServiceTest extends AppTestBase {

    /** Taps the station in this row and waits until the label says it plays. */
    private void play(int row) throws Exception {
        View view = ((RecyclerView) radio.get().findViewById(R.id.radiosList)).getChildAt(row);
        String name = ((TextView) view.findViewById(R.id.radioName)).getText().toString();
        view.performClick();
        // Matches the whole label, name, two spaces and [playing], so a different station playing
        // does not satisfy it.
        waitFor(() -> text(R.id.radio_state).equals(name + "  [playing]"));
    }

    /** Changes the focus as AudioManager would and waits for the label's state. */
    private void focus(int change, String state) throws Exception {
        // Called on the service directly, as AudioManager would call it.
        radioService.onAudioFocusChange(change);
        waitFor(() -> text(R.id.radio_state).endsWith("[" + state + "]"));
    }

    @Test
    public void boundServiceIsForegroundFollowsAudioFocusAndCloses() throws Exception {
        launch();
        // Binding alone puts the service in the foreground with its "Radio" notification.
        Notification notification = shadowOf(radioService).getLastForegroundNotification();
        assertEquals("Radio", notification.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(radioService).isForegroundStopped());

        play(0);
        AudioManager audio = (AudioManager) app.getSystemService(AUDIO_SERVICE);
        // Volume 9 is stored so the duck down to 1 and the restore on gain can both be checked.
        audio.setStreamVolume(STREAM_MUSIC, 9, 0);
        // A permanent loss stops the stream, and a later gain starts it again.
        focus(AUDIOFOCUS_LOSS, "stopped");
        focus(AUDIOFOCUS_GAIN, "playing");
        focus(AUDIOFOCUS_LOSS_TRANSIENT, "paused");
        focus(AUDIOFOCUS_GAIN, "playing");
        // A duck keeps playing at a lowered volume.
        focus(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, "playing");
        assertEquals(1, audio.getStreamVolume(STREAM_MUSIC));
        radioService.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));
        // A transient loss after a duck keeps the volume saved before the duck.
        focus(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, "playing");
        focus(AUDIOFOCUS_LOSS_TRANSIENT, "paused");
        focus(AUDIOFOCUS_GAIN, "playing");
        assertEquals(9, audio.getStreamVolume(STREAM_MUSIC));

        // A stream the user paused is not resumed by a gain.
        radio.get().findViewById(R.id.playBtn).performClick();
        focus(AUDIOFOCUS_LOSS_TRANSIENT, "paused");
        focus(AUDIOFOCUS_GAIN, "paused");
        assertFalse(radioService.isPlaying());

        // The close action, once delivered to onStartCommand, makes the service stop itself.
        app.startService(new Intent(app, RadioService.class).setAction("action_close"));
        deliverServiceIntents();
        assertTrue(shadowOf(radioService).isStoppedBySelf());
    }

    @Test
    public void headphonesUnpluggedStopTheStream() throws Exception {
        launch();
        play(0);
        app.sendBroadcast(new Intent(ACTION_AUDIO_BECOMING_NOISY));
        // Idling lets the broadcast reach RadioIntentReceiver, whose stop request is then handed
        // to onStartCommand.
        idle();
        deliverServiceIntents();
        waitFor(() -> text(R.id.radio_state).equals("Coast FM  [stopped]"));
        assertFalse(radioService.isPlaying());
    }

    @Test
    public void everyStreamKindPlaysThroughTheAppsFactories() throws Exception {
        // Listens on loopback port 1935 with a backlog of 1; try-with-resources closes it after
        // the loop.
        try (ServerSocket rtmpServer = new ServerSocket(1935, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                // Answers a single connection with 64 zero bytes, then closes it.
                try (Socket client = rtmpServer.accept()) {
                    client.getOutputStream().write(new byte[64]);
                } catch (Exception ignored) {
                    // The test fails on its label instead.
                }
            }).start();
            launch();
            // Every one of the five rows must reach [playing], and play fails the test on the
            // first that does not.
            for (int row = 0; row < 5; row++) {
                play(row);
            }
        }
    }
}
