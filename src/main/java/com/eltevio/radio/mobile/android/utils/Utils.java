/*
 * Static helpers for the radio app: network checks, intents for sharing, feedback and the store
 * page, external-storage paths for recordings, playback time and progress conversions, player
 * state labels and ad requests. Both share entry points funnel into one intent builder that picks
 * its message by whether a radio is given. getRecordFilePath relies on getMediaStorageDirPath to
 * make sure the per-package folder exists first. The class keeps no state beyond two string
 * constants, so its methods can be called in any order.
 */
package com.eltevio.radio.mobile.android.utils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.ads.AdRequest;
import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.model.Radio;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Utils {

    public static final String DEVELOPER_MAIL = "developer@radio-app.example";
    /**
     * The %s takes the package name, so each store link points at this app's own listing.
     */
    public static final String APP_URL = "https://market.android.com/details?id=%s";

    /**
     * Counts a connection that is still being set up as online; with no active network the result
     * is false.
     */
    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static void showConnectionErrorToast(Context ctx) {
        Toast.makeText(ctx, ctx.getString(R.string.app_connection_error), Toast.LENGTH_LONG).show();
    }

    public static Intent getShareApplicationIntent(Context ctx) {
        return getShareApplicationIntent(ctx, null);
    }

    /**
     * A non-null radio puts its name into the listening message along with the app name and store
     * link; a null radio gets the generic message with only the app name and link. Either way the
     * text goes into EXTRA_TEXT as plain text.
     */
    public static Intent getShareApplicationIntent(Context ctx, Radio radio) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String sharingMessage;
        if (radio != null) {
            String radioName = radio.getName();
            String appName = ctx.getString(R.string.app_name);
            String appLink = String.format(APP_URL, ctx.getPackageName());
            sharingMessage = ctx.getString(R.string.app_sharing_listening_radio_message, radioName, appName, appLink);
            intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
        }
        else {
            String appName = ctx.getString(R.string.app_name);
            String appLink = String.format(APP_URL, ctx.getPackageName());
            sharingMessage = ctx.getString(R.string.app_sharing_listening_message, appName, appLink);
            intent.putExtra(Intent.EXTRA_TEXT, sharingMessage);
        }
        return intent;
    }

    /**
     * Passing a null radio makes the chooser offer the generic app-sharing text.
     */
    public static void shareApplication(Context ctx) {
        shareListeningRadio(ctx, null);
    }

    public static void shareListeningRadio(Context ctx, Radio currentListeningRadio) {
        Intent intent = getShareApplicationIntent(ctx, currentListeningRadio);
        // Wrapping in a chooser shows the user a labelled app picker instead of sending straight
        // to a default target.
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.action_share_label)));
    }

    public static void openSendMailtoDeveloper(Context ctx) {
        // A mailto URI with ACTION_SENDTO limits the handlers to mail apps and fills in the
        // recipient.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + DEVELOPER_MAIL));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.app_feedback_message_subject,
                ctx.getString(R.string.app_name),
                ctx.getString(R.string.app_version)
        ));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        ctx.startActivity(emailIntent);
    }

    public static void openAppInStore(Context ctx) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(APP_URL, ctx.getPackageName())));
        ctx.startActivity(browserIntent);
    }

    /**
     * Fails with an IOException when external storage is not mounted or the folder cannot be made;
     * an existing folder named after the package at the storage root is reused.
     */
    public static String getMediaStorageDirPath(Context applicationContext) throws IOException {
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new IOException("Unable to access device SDCard.");
        }
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), applicationContext.getPackageName());
        // Thanks to short-circuiting, mkdirs runs only when the folder is missing.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            throw new IOException("Failed to create directory.");
        }
        return mediaStorageDir.getPath();
    }

    /**
     * Example: 3725000 ms gives 1 h, 2 min, 5 s and returns "01:02:05"; 125000 ms has zero hours
     * and returns "02:05".
     */
    public static String milliSecondsToTimer(long milliseconds) {
        StringBuilder timeSB = new StringBuilder();
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60) / (1000 * 60));
        int seconds = (int) ((milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000));
        // The hours field appears only when it is non-zero, so shorter tracks show just mm:ss.
        if (hours > 0) {
            timeSB.append(hours < 10 ? "0" : "").append(hours).append(":");
        }
        timeSB.append(minutes < 10 ? "0" : "").append(minutes).append(":");
        timeSB.append(seconds < 10 ? "0" : "").append(seconds);
        return timeSB.toString();
    }

    /**
     * Both durations are cut to whole seconds before dividing, and the percentage is truncated.
     * Example: 30500 of 120900 ms becomes 30 of 120 s and returns 25.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        double percentage;
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        percentage = (((double) currentSeconds) / totalSeconds) * 100;
        return (int) percentage;
    }

    /**
     * This is the inverse of getProgressPercentage and works at whole-second precision. Example:
     * progress 25 of 120900 ms gives 120 s, then 30 s, and returns 30000.
     */
    public static int progressToTimer(int progress, int totalDuration) {
        int currentDuration;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double) progress) / 100) * totalDuration);
        return currentDuration * 1000;
    }

    /**
     * If the player cannot be created or read, the exception is printed and 0 is returned.
     */
    public static long getAudioFileDuration(Context context, String path) {
        long duration = 0L;
        MediaPlayer mp = null;
        try {
            mp = MediaPlayer.create(context, Uri.parse(path));
            duration = mp.getDuration();
            mp.release();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (mp != null) {
                try {
                    mp.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return duration;
    }

    /**
     * Spaces and path separators in the radio name become underscores; every other character goes
     * into the file name unchanged.
     */
    public static String getRecordFilePath(Context context, Radio radio, Date startTime) throws IOException {
        String mediaStorageDir = getMediaStorageDirPath(context);
        // Example: the name "Jazz FM/1" becomes "Jazz_FM_1"; characters other than spaces and
        // slashes are kept.
        String fileName = radio.getName().replaceAll("[ /]", "_");
        String timeStamp = IConstants.STORAGE_DATE_FORMATTER.format(startTime);
        StringBuilder mediaStorageDirSB = new StringBuilder(mediaStorageDir);
        // The result has the form <storage dir>/<name>-<timestamp>.mp3, and the timestamp comes
        // from the shared storage date formatter.
        mediaStorageDirSB.append("/").append(fileName).append("-").append(timeStamp).append(".mp3");
        return mediaStorageDirSB.toString();
    }

    /**
     * Returns an empty string when ctx is null or the state is not one of the four ExoPlayer
     * states.
     */
    public static String getMediaPlayerStateLabel(Context ctx, boolean playWhenReady, int playbackState) {
        String stateLabel = "";
        if (ctx != null) {
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    stateLabel = ctx.getString(R.string.media_player_state_buffering);
                    break;
                case ExoPlayer.STATE_READY:
                    // A ready player is labelled as playing or paused according to playWhenReady.
                    if (playWhenReady) {
                        stateLabel = ctx.getString(R.string.media_player_state_ready_play);
                    }
                    else {
                        stateLabel = ctx.getString(R.string.media_player_state_ready_pause);
                    }
                    break;
                case ExoPlayer.STATE_ENDED:
                    stateLabel = ctx.getString(R.string.media_player_state_ended);
                    break;
                case ExoPlayer.STATE_IDLE:
                    stateLabel = ctx.getString(R.string.media_player_state_idle);
                    break;
                default:
            }
        }
        return stateLabel;
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }
}
