/*
 * Robolectric tests of RadioActivity's screen: list order, favourite filtering and drag reordering
 * kept across launches, playback from taps and the transport buttons, wrap-around navigation,
 * search, the share, about and drawer screens, and the exit dialog. Each test launches through
 * AppTestBase, so the list server is serving and RadioService is bound to the activity. Helpers
 * read the laid-out rows, the toolbar menu and the state label, and most checks wait on the label
 * because playback state arrives there asynchronously from the service.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.activity.RadioActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radio screen. */
public class RadioScreenTest extends AppTestBase {

    private RecyclerView list() {
        return (RecyclerView) radio.get().findViewById(R.id.radiosList);
    }

    private View row(int index) {
        return list().getChildAt(index);
    }

    /**
     * Idles first so pending list updates are laid out, then returns the names of the laid-out
     * rows in order as List.toString, e.g. "[A, B]".
     */
    private String names() {
        idle();
        List<CharSequence> names = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.radioName)).getText());
        }
        return names.toString();
    }

    private Menu menu() {
        return ((Toolbar) radio.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void click(int viewId) {
        radio.get().findViewById(viewId).performClick();
    }

    private void waitForLabel(String start) throws Exception {
        waitFor(() -> text(R.id.radio_state).startsWith(start));
    }

    /**
     * Sends one single-pointer event at x 50, then lets 600 ms of clock pass, longer than the
     * platform's long-press timeout, so a DOWN becomes a long press before the first move arrives.
     */
    private void touch(int action, float y) {
        long time = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(time, time, action, 50, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void listInPositionOrderWithFavouritesOnlyAndDraggedOrderKeptOnTheNextStart() throws Exception {
        launch();
        // Expected order on first start.
        assertEquals("[Coast FM, Lagoon Live, Savanna Smooth, Harbour Dash]", names());
        // Logos load asynchronously; this waits until the first row shows one.
        waitFor(() -> ((ImageView) row(0).findViewById(R.id.radioLogo)).getDrawable() != null);
        // Rows 1 and 3, Lagoon Live and Harbour Dash, become the favourites the filter later
        // shows.
        row(1).findViewById(R.id.radioFavorite).performClick();
        row(3).findViewById(R.id.radioFavorite).performClick();
        // Long press on the first row, then a move down by two rows. The drag manager's auto-scroll
        // asks for a frame on every frame, and the running Choreographer moves the clock on at each
        // one, so idling would never end; paused, it draws a frame only when the clock advances.
        ShadowChoreographer.setPaused(true);
        // Starts 20 px inside the first row and moves in steps of 40 px: y, y + 40, up to y + 160,
        // the two rows down that the UP below ends on.
        float y = row(0).getTop() + 20;
        for (int step = 0; step <= 4; step++) {
            touch(step == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y + step * 40);
        }
        // Unpaused before the UP, so the drop and its frames finish while the final touch idles.
        ShadowChoreographer.setPaused(false);
        touch(MotionEvent.ACTION_UP, y + 160);
        // Coast FM has moved from position 0 to position 2 and the other rows have shifted up.
        assertEquals("[Lagoon Live, Savanna Smooth, Coast FM, Harbour Dash]", names());
        // The favourite item switches the list to favourites only, keeping the dragged order among
        // them.
        menu().performIdentifierAction(R.id.favorite, 0);
        assertEquals("[Lagoon Live, Harbour Dash]", names());

        // Pausing and stopping the activity is what the user's leaving does; the next launch
        // builds new activities over the same app data.
        radio.pause().stop();
        launch();
        assertEquals("[Lagoon Live, Harbour Dash]", names());
        // The filter choice is restored too and shown as the checked menu item.
        assertTrue(menu().findItem(R.id.favorite).isChecked());
        menu().performIdentifierAction(R.id.favorite, 0);
        // Turning the filter off again shows every row in the dragged order.
        assertEquals("[Lagoon Live, Savanna Smooth, Coast FM, Harbour Dash]", names());
    }

    @Test
    public void tappedStationPlaysIsNotifiedAndLoggedWithAnInterstitialBeforeThe2ndAnd5thPlay() throws Exception {
        launch();
        row(0).performClick();
        // Two spaces separate the station name from its bracketed state in the label.
        waitForLabel("Coast FM  [playing]");
        assertTrue(radioService.isPlaying());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE);
        // The first notification carries the playing station's name as its content text.
        assertEquals("Coast FM", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // The first analytics log line names the station that was played.
        assertTrue(ShadowLog.getLogsForTag("== FirebaseAnalytics ->").get(0).msg.contains("item_id=Coast FM"));
        // Expected count of "InterstitialAd" log entries after plays 1 to 5: none after the first
        // play, one from the second, two from the fifth.
        int[] interstitialsAfterPlay = {0, 1, 1, 1, 2};
        for (int play = 1; play <= 5; play++) {
            if (play > 1) {
                // Plays 2 to 5 tap rows 1, 0, 1, 0, so every tap switches to a different station.
                row(play % 2 == 0 ? 1 : 0).performClick();
            }
            idle();
            assertEquals(interstitialsAfterPlay[play - 1], ShadowLog.getLogsForTag("InterstitialAd").size());
        }
        // Play 5 tapped row 0, so Coast FM is the station left playing.
        waitForLabel("Coast FM  [playing]");
    }

    private void check(String label, int background) throws Exception {
        waitForLabel(label);
        // The play button's background must be the expected drawable, and the label ending in
        // [playing] must agree with the service's own state.
        assertEquals(background, shadowOf(radio.get().findViewById(R.id.playBtn).getBackground()).getCreatedFromResId());
        assertEquals(label.endsWith("[playing]"), radioService.isPlaying());
    }

    @Test
    public void playPauseAndStopButtonsWithThePlayButtonFollowingThePlayer() throws Exception {
        launch();
        click(R.id.playBtn);
        idle();
        // Play with no station chosen leaves the label empty.
        assertEquals("", text(R.id.radio_state));
        row(0).performClick();
        check("Coast FM  [playing]", R.drawable.btn_pause);
        click(R.id.playBtn);
        check("Coast FM  [paused]", R.drawable.btn_play);
        click(R.id.playBtn);
        check("Coast FM  [playing]", R.drawable.btn_pause);
        click(R.id.stopBtn);
        // After stop the button offers play again, and the next press restarts the same station.
        check("Coast FM  [stopped]", R.drawable.btn_play);
        click(R.id.playBtn);
        check("Coast FM  [playing]", R.drawable.btn_pause);
    }

    @Test
    public void nextAndPreviousWrapAroundAndStayWithinFavouritesWhenOnlyTheyAreShown() throws Exception {
        launch();
        row(0).performClick();
        // Previous from the first station wraps to the last one, Plateau RTMP.
        click(R.id.previousBtn);
        // Nothing listens on the RTMP port: the error is toasted, the station highlighted in view.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("java.net.ConnectException"));
        waitForLabel("Plateau RTMP  [stopped]");
        // The current station is the last laid-out row and is highlighted with the accent colour.
        View current = row(list().getChildCount() - 1);
        assertEquals("Plateau RTMP", ((TextView) current.findViewById(R.id.radioName)).getText().toString());
        assertEquals(app.getResources().getColor(R.color.colorAccent), ((ColorDrawable) current.getBackground()).getColor());
        click(R.id.nextBtn);
        // Next from the last station wraps to the first; only the name is waited on, whatever the
        // state.
        waitForLabel("Coast FM");
        // Lagoon Live and Harbour Dash become favourites, and the filter is then switched on.
        row(1).findViewById(R.id.radioFavorite).performClick();
        row(3).findViewById(R.id.radioFavorite).performClick();
        menu().performIdentifierAction(R.id.favorite, 0);
        // From Coast FM, which the filtered list no longer shows, next moves to Lagoon Live, the
        // first favourite.
        click(R.id.nextBtn);
        waitForLabel("Lagoon Live");
        click(R.id.nextBtn);
        waitForLabel("Harbour Dash");
        click(R.id.nextBtn);
        // Next from the last favourite wraps to the first, and previous wraps back the other way.
        waitForLabel("Lagoon Live");
        click(R.id.previousBtn);
        waitForLabel("Harbour Dash");
    }

    @Test
    public void searchFiltersTheListByName() throws Exception {
        launch();
        MenuItem search = menu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView searchView = (SearchView) search.getActionView();
        // Passing false filters on the text without submitting it; "LA" matches names containing
        // "la" in any case, here Lagoon Live and Plateau RTMP.
        searchView.setQuery("LA", false);
        waitFor(() -> names().equals("[Lagoon Live, Plateau RTMP]"));
        row(0).performClick();
        waitForLabel("Lagoon Live  [playing]");
        searchView.setQuery("", false);
        // An empty query brings back every station in position order.
        waitFor(() -> names().equals("[Coast FM, Lagoon Live, Savanna Smooth, Harbour Dash, Plateau RTMP]"));
    }

    @Test
    public void shareAboutAndDrawerOpenTheirScreens() throws Exception {
        RadioActivity activity = launch();
        menu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose text names the app and its store page.
        assertEquals("I listen to my radios with Radio: https://market.android.com/details?id=com.eltevio.radio.mobile.android",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        menu().performIdentifierAction(R.id.about, 0);
        // open builds the started activity so its title can be read.
        assertEquals("About", open(shadowOf(activity).getNextStartedActivity()).getTitle().toString());
        Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        int[] items = {R.id.drawerRadio, R.id.drawerRecords, R.id.drawerAlarm, R.id.drawerTimer};
        String[] titles = {"Radio", "Records", "Alarm", "Sleep timer"};
        for (int i = 0; i < items.length; i++) {
            drawer.performIdentifierAction(items[i], 0);
            // Each drawer item starts a screen with its own title, checked in the order of items
            // and titles.
            assertEquals(titles[i], open(shadowOf(activity).getNextStartedActivity()).getTitle().toString());
        }
    }

    private void press(int dialogButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(dialogButton).performClick();
        idle();
    }

    @Test
    public void exitDialogCancelsMinimizesOrClosesTheServiceAndGoesHome() throws Exception {
        RadioActivity activity = launch();
        // A full back press, down and up, shows the exit dialog instead of finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        press(BUTTON_NEGATIVE);
        // The negative button only closes the dialog: the activity neither finishes nor moves to
        // the back.
        assertFalse(dialog.isShowing() || activity.isFinishing() || shadowOf(activity).isTaskMovedToBack());
        menu().performIdentifierAction(R.id.exit, 0);
        press(BUTTON_NEUTRAL);
        // The neutral button sends the task to the back and leaves the radio playing.
        assertEquals("The radio keeps playing", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
        menu().performIdentifierAction(R.id.exit, 0);
        press(BUTTON_POSITIVE);
        assertEquals("Goodbye", ShadowToast.getTextOfLatestToast());
        // The positive button asks RadioService to stop by a start intent, which reaches
        // onStartCommand only once delivered by hand here.
        deliverServiceIntents();
        assertTrue(shadowOf(radioService).isStoppedBySelf());
        assertTrue(activity.isFinishing());
        // Closing also finishes the activity and starts the home screen.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
