/*
 * Lets the user choose 1 to 120 minutes (30 by default) and registers a one-shot alarm that, when
 * it fires, starts RadioService with the "action_stop" action. Start and cancel both build the
 * same PendingIntent through getStopIntent, so cancelling removes the pending alarm, and starting
 * again replaces the earlier one.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.service.RadioService;

/**
 * Stops the stream after a chosen number of minutes, through RadioService's "action_stop".
 */
public class SleepTimerActivity extends AbstractActivity {

    private NumberPicker mMinutesPicker;

    @Override
    protected int getContentTitle() {
        return R.string.sleep_timer_title;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_sleep_timer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMinutesPicker = (NumberPicker) findViewById(R.id.minutesPicker);
        mMinutesPicker.setMinValue(1);
        mMinutesPicker.setMaxValue(120);
        mMinutesPicker.setValue(30);

        findViewById(R.id.startTimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int minutes = mMinutesPicker.getValue();
                // Elapsed realtime includes deep sleep and ignores clock changes, so the delay is
                // a true duration. Example: 30 minutes adds 30 × 60000 = 1 800 000 ms.
                getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + minutes * 60000L, getStopIntent());
                Toast.makeText(SleepTimerActivity.this, getString(R.string.sleep_timer_set_message, minutes),
                        Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.cancelTimerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel call matches the alarm through an equal PendingIntent, so it does
                // nothing when no timer is set.
                getAlarmManager().cancel(getStopIntent());
                Toast.makeText(SleepTimerActivity.this, R.string.sleep_timer_cancel_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent getStopIntent() {
        Intent intent = new Intent(this, RadioService.class);
        intent.setAction("action_stop");
        // Request code 0 and the same action always yield matching PendingIntents, which lets set
        // replace an earlier timer and lets cancel find it.
        return PendingIntent.getService(this, 0, intent, 0);
    }
}
