/*
 * Lets the user pick a time of day and a station, then registers a one-shot RTC_WAKEUP alarm that
 * starts RadioActivity at the next occurrence of that time. Setting and cancelling both build
 * their PendingIntent through getAlarmIntent, so the two intents match and the system treats them
 * as the same alarm. The spinner's current selection is read only when that intent is built, and
 * setAlarm reads the time picker.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.model.Radio;

import java.util.Calendar;

/**
 * Schedules RadioActivity to start playing a chosen station at a chosen time.
 */
public class AlarmActivity extends AbstractActivity {

    private static final String TAG = "== AlarmActivity ->";

    /**
     * Read only by setAlarm, when the user taps the set button.
     */
    private TimePicker mTimePicker;
    /**
     * Its selected item decides which station number goes into the alarm intent.
     */
    private Spinner mRadioSpinner;

    @Override
    protected int getContentTitle() {
        return R.string.alarm_title;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_alarm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTimePicker = (TimePicker) findViewById(R.id.timePicker);

        // Radio.toString is the name, so the adapter shows station names.
        ArrayAdapter<Radio> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                ((MainApplication) getApplication()).getAllRadios());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mRadioSpinner = (Spinner) findViewById(R.id.radioSpinner);
        mRadioSpinner.setAdapter(adapter);

        findViewById(R.id.setAlarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlarm();
            }
        });
        findViewById(R.id.cancelAlarmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling matches any alarm set here whatever station is selected now, because
                // PendingIntents are compared by request code and intent without their extras.
                getAlarmManager().cancel(getAlarmIntent());
                Toast.makeText(AlarmActivity.this, R.string.alarm_cancel_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Works in wall-clock time, so a change of the device clock or time zone moves when the alarm
     * fires.
     */
    private void setAlarm() {
        // Next occurrence of the picked time: today, or tomorrow when it has passed.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        // Seconds and milliseconds are zeroed so the alarm fires at the start of the picked minute
        // and the comparison below works on whole minutes.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Uses <=, so the current minute also rolls over. Example: at 22:40, picking 07:15 gives
        // tomorrow 07:15, and picking 22:40 also gives tomorrow 22:40.
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            // Calendar.add carries into the month and year, so 31 January becomes 1 February.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        Log.i(TAG, "=== setAlarm() => " + calendar.getTime());

        getAlarmManager().set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), getAlarmIntent());
        // The toast shows the time in the device's 12- or 24-hour format.
        Toast.makeText(this, getString(R.string.alarm_set_message,
                DateFormat.getTimeFormat(this).format(calendar.getTime())), Toast.LENGTH_SHORT).show();
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * The alarm receiver's intent: RadioActivity plays the "radioNumber" station when "start" is
     * true. FLAG_UPDATE_CURRENT makes a new alarm replace the old one.
     */
    private PendingIntent getAlarmIntent() {
        Intent intent = new Intent(this, RadioActivity.class);
        // NEW_TASK lets the activity start from the alarm, outside any task. CLEAR_TOP reuses a
        // running RadioActivity and removes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("start", true);
        // With no stations the spinner has no selection, getSelectedItem returns null, and the
        // getNumber call throws.
        intent.putExtra("radioNumber", ((Radio) mRadioSpinner.getSelectedItem()).getNumber());
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
