/*
 * Tests the Alarm, Sleep timer and About screens, each reached from the radio screen's drawer or
 * options menu. Scheduled alarms are read back from Robolectric's AlarmManager shadow, and their
 * pending intents are replayed by hand, as a radio activity start or a service command, to check
 * what happens when they fire.
 */
package com.eltevio.radio.mobile.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MINUTE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Alarm, Sleep timer and About screens. */
public class ScreensTest extends AppTestBase {

    /**
     * Taps the drawer item when drawerItem is non-zero, then opens the activity that was started;
     * 0 skips the tap for a screen already started another way, as from the options menu.
     */
    private Activity open(Activity from, int drawerItem) throws Exception {
        if (drawerItem != 0)
            ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        return open(shadowOf(from).getNextStartedActivity());
    }

    /**
     * The alarm that would fire first, as recorded by the AlarmManager shadow.
     */
    private ScheduledAlarm nextAlarm() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void alarmOpensTheRadioScreenPlayingTheChosenStationAtThePickedTime() throws Exception {
        Activity alarm = open(launch(), R.id.drawerAlarm);
        Calendar at = Calendar.getInstance();
        // 61 minutes ago, so the picked hour and minute have just passed and next come round about
        // 23 hours ahead.
        at.add(MINUTE, -61);
        TimePicker time = alarm.findViewById(R.id.timePicker);
        time.setHour(at.get(HOUR_OF_DAY));
        time.setMinute(at.get(MINUTE));
        ((Spinner) alarm.findViewById(R.id.radioSpinner)).setSelection(1);
        alarm.findViewById(R.id.setAlarmButton).performClick();

        // The next time the picked hour and minute come round.
        ScheduledAlarm scheduled = nextAlarm();
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis());
        at.setTimeInMillis(scheduled.triggerAtTime);
        // Compares minutes of the day: for 07:15 both sides give 7 * 60 + 15 = 435.
        assertEquals(time.getHour() * 60 + time.getMinute(), at.get(HOUR_OF_DAY) * 60 + at.get(MINUTE));

        // Replays the alarm's pending intent as a start of the radio screen.
        startRadioActivity(shadowOf(scheduled.operation).getSavedIntent());
        waitFor(() -> text(R.id.radio_state).equals("Lagoon Live  [playing]"));
    }

    @Test
    public void sleepTimerStopsTheStreamWhenTheMinutesAreUp() throws Exception {
        Activity activity = launch();
        ((RecyclerView) activity.findViewById(R.id.radiosList)).getChildAt(0).performClick();
        waitFor(radioService::isPlaying);
        Activity timer = open(activity, R.id.drawerTimer);
        ((NumberPicker) timer.findViewById(R.id.minutesPicker)).setValue(45);
        timer.findViewById(R.id.startTimerButton).performClick();

        ScheduledAlarm scheduled = nextAlarm();
        // 45 minutes is 2,700,000 ms on the elapsed-realtime clock; the clock does not move
        // between the tap and this check, so the values are equal.
        assertEquals(SystemClock.elapsedRealtime() + 45 * 60000, scheduled.triggerAtTime);
        // Hands the alarm's intent to the service as the system would when it fires.
        radioService.onStartCommand(shadowOf(scheduled.operation).getSavedIntent(), 0, 1);
        // Runs the posted stop and its state report.
        idle();
        assertFalse(radioService.isPlaying());
        assertEquals("Coast FM  [stopped]", text(R.id.radio_state));
    }

    @Test
    public void aboutShowsNameAndVersionAndOpensMailAndStore() throws Exception {
        Activity activity = launch();
        // About is reached from the options menu, not the drawer, hence 0 below.
        shadowOf(activity).clickMenuItem(R.id.about);
        Activity about = open(activity, 0);
        assertEquals("Radio", ((TextView) about.findViewById(R.id.appName)).getText().toString());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.appVersion)).getText().toString());

        about.findViewById(R.id.feedbackButton).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:developer@radio-app.example", mail.getDataString());
        // The subject names the app and its version.
        assertEquals("Feedback on Radio 2.2.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        about.findViewById(R.id.rateButton).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store address ends with the app's package name.
        assertEquals("https://market.android.com/details?id=" + app.getPackageName(), store.getDataString());
    }
}
