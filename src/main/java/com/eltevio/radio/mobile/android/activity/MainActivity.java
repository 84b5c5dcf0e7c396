/*
 * Start screen that loads the radio list in the background as soon as it is created and reports
 * progress through the AsyncListener callbacks. A non-empty result opens RadioActivity and
 * finishes this screen; a null or empty one shows an update button that starts the same load
 * again. loadTask keeps the latest load so onDestroy can cancel it.
 */
package com.eltevio.radio.mobile.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.async.GetRadioListAsync;
import com.eltevio.radio.mobile.android.model.Radio;

import java.util.List;

/**
 * MainActivity is the first activity of this application.
 * This screen allow to update database.
 *
 */
public class MainActivity extends Activity implements GetRadioListAsync.AsyncListener<List<Radio>> {

    private static final String TAG = "== MainActivity - ";

    private ProgressBar progressBar = null;
    private TextView message = null;
    private Button updateButton = null;
    /**
     * Reassigned to the most recent load; only that one is cancelled in onDestroy.
     */
    private AsyncTask<List<Radio>, Void, List<Radio>> loadTask = null;

    // --------------------------------------------------------------------- //
    // Life Cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== onCreate() => " + toString());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        message = (TextView) findViewById(R.id.message);

        updateButton = (Button) findViewById(R.id.updateButton);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Passed as both context and listener, like the initial load below.
                loadTask = new GetRadioListAsync(MainActivity.this, MainActivity.this).execute();
            }
        });

        // Runs on every creation, including after a configuration change, so the list is fetched
        // again then.
        loadTask = new GetRadioListAsync(this, this).execute();
    }

    @Override
    protected void onDestroy() {
        // A load still running, as on rotation, must not open the radio screen from this one.
        loadTask.cancel(false);
        super.onDestroy();
    }

    // --------------------------------------------------------------------- //
    // Implement AsyncListener<List<Radio>>

    @Override
    public void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
        // Hidden while loading, so a second tap cannot start another load.
        updateButton.setVisibility(View.GONE);
        message.setText(getString(R.string.app_radios_update_title));
    }

    @Override
    public void onPostExecute(List<Radio> result) {
        // Update list
        if (result == null || result.isEmpty()) {
            // Null and empty both count as failure and bring back the retry button.
            updateButton.setVisibility(View.VISIBLE);
            message.setText(getString(R.string.app_radios_update_done_ko));
        } else {
            updateButton.setVisibility(View.GONE);
            // Reached only with at least one radio, whose count the message shows before the
            // screen is replaced.
            message.setText(getString(R.string.app_radios_update_done_ok, result.size()));
            launchRadio();
        }

        // Hidden in both outcomes; INVISIBLE keeps its layout space.
        progressBar.setVisibility(View.INVISIBLE);
    }

    // --------------------------------------------------------------------- //
    // Private

    private void launchRadio() {
        Intent intent = new Intent(this, RadioActivity.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so going back from the radio screen
        // does not return here.
        finish();
    }
}
