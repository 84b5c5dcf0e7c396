/*
 * Launches the app, prints the main screen's message and each laid-out station name, taps the
 * first station and waits until the state label says it is playing. The tall-screen qualifier
 * gives the list more height, so more rows are children to print.
 */
package com.eltevio.radio.mobile.android;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.activity.RadioActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The app's start, with Robolectric as its host and the stand-in radio-list server already
 * running (see README.md). Prints what the screens show; asserts nothing.
 */
@Config(qualifiers = "h1000dp")
public class AppStart extends AppTestBase {

    @Override
    protected boolean servesRadioList() {
        // False skips starting the test's own list server, so the list must come from a server
        // already listening on the configured url.
        return false;
    }

    @Test
    public void start() throws Exception {
        RadioActivity activity = launch();
        System.out.println("MainActivity: " + ((TextView) main.get().findViewById(R.id.message)).getText());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.radiosList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only laid-out rows are children of the RecyclerView, so stations scrolled out of
            // view are not printed.
            System.out.println("Station: " + ((TextView) list.getChildAt(i).findViewById(R.id.radioName)).getText());
        }
        list.getChildAt(0).performClick();
        // waitFor fails the run with "timed out" if playback does not start within its limit.
        waitFor(() -> text(R.id.radio_state).contains("playing"));
        System.out.println("RadioActivity: " + text(R.id.radio_state));
    }
}
