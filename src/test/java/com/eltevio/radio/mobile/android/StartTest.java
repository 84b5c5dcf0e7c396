/*
 * Checks how the start screen gets the station list: a download from the test server when the list
 * is stale, the database when it is fresh or offline, the retry after a failed download, and the
 * refresh from the menu. Each test compares the places that must agree: the status message or
 * toast, the database read through RadioHelper, the app's in-memory list and the last update time
 * in preferences.
 */
package com.eltevio.radio.mobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.activity.MainActivity;
import com.eltevio.radio.mobile.android.activity.RadioActivity;
import com.eltevio.radio.mobile.android.helper.PreferenceHelper;
import com.eltevio.radio.mobile.android.helper.RadioHelper;
import com.eltevio.radio.mobile.android.model.Radio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start, the station list update at launch and the refresh.
 */
public class StartTest extends AppTestBase {

    /**
     * Text of the start screen's status line.
     */
    private String message() {
        return ((TextView) main.get().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void launchDownloadsSavesAndOpensTheRadioScreen() throws Exception {
        // Taken before launch, so the saved update time can be checked as no earlier.
        long before = System.currentTimeMillis();
        launch();

        assertEquals("5 radios loaded", message());
        // The start screen finishes itself once the list is loaded, handing over to the radio
        // screen.
        assertTrue(main.get().isFinishing());
        List<Radio> saved = RadioHelper.instance.loadAllRadiosFromDb(app);
        assertEquals(5, saved.size());
        assertEquals("Harbour Dash", saved.get(3).getName());
        assertEquals(saved, ((MainApplication) app).getAllRadios());
        assertTrue(PreferenceHelper.getLastRadiosUpdateTime(app) >= before);
    }

    @Test
    public void failedUpdateShowsTheRetryButtonWhichRunsItAgain() throws Exception {
        stopServer();
        // Built directly, so the failed update can be watched on the start screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        View retry = main.get().findViewById(R.id.updateButton);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals("The radio list could not be loaded", message());
        assertEquals("No connection to the internet", ShadowToast.getTextOfLatestToast());

        startServer();
        retry.performClick();
        // The retry has succeeded once an activity start is queued.
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        assertEquals("5 radios loaded", message());
        assertEquals(View.GONE, retry.getVisibility());
        // The start screen hands over to RadioActivity.
        assertEquals(RadioActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateReadsTheDatabaseWithinTheHourAndOffline() throws Exception {
        // The station named First is stored second but must come first when loaded, with its
        // favorite flag kept.
        RadioHelper.instance.updateRadiosInDb(app, Arrays.asList(
                new Radio(7, "Second", "http://127.0.0.1:8765/stream.mp3", null, 1, false),
                new Radio(8, "First", "http://127.0.0.1:8765/stream.mp3", null, 0, true)));
        // 3,500,000 ms is 58 min 20 s, under an hour, so the stored list is used: two stations
        // load instead of the server's five.
        PreferenceHelper.setLastRadiosUpdateTime(app, System.currentTimeMillis() - 3500000L);
        launch();
        assertEquals("2 radios loaded", message());
        List<Radio> radios = ((MainApplication) app).getAllRadios();
        assertEquals("First", radios.get(0).getName());
        assertTrue(radios.get(0).isFavorite());

        // An hour old, but offline: the database's list and the connection toast.
        PreferenceHelper.setLastRadiosUpdateTime(app, System.currentTimeMillis() - 3600000L);
        // A null active network makes the connectivity check fail.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        launch();
        assertEquals("2 radios loaded", message());
        assertEquals("No connection to the internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshDownloadsAgainKeepingFavoritesAndPositions() throws Exception {
        launch();
        List<Radio> radios = ((MainApplication) app).getAllRadios();
        // Changed on the station objects the app holds; the refresh must carry these over into the
        // new list.
        radios.get(2).setFavorite(true);
        // Position -1 sorts this station ahead of all the others.
        radios.get(4).setPosition(-1);

        shadowOf(radio.get()).clickMenuItem(R.id.refresh);
        waitFor(() -> "5 radios loaded".equals(ShadowToast.getTextOfLatestToast()));
        List<Radio> refreshed = RadioHelper.instance.loadAllRadiosFromDb(app);
        // The station with position -1 now leads, which shifts the earlier ones down by one: the
        // favorite marked at index 2 is found at index 3.
        assertEquals("Plateau RTMP", refreshed.get(0).getName());
        assertTrue(refreshed.get(3).isFavorite());
        assertEquals(refreshed, ((MainApplication) app).getAllRadios());
    }
}
