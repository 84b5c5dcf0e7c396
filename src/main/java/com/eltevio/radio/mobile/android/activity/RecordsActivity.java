/*
 * Lists the files in the media storage directory, sorted, each with its duration, and plays the
 * tapped one in a single reused MediaPlayer. Row positions index straight into mFiles, because the
 * rows are built from that array in the same order. Once a record is playing, a Handler runnable
 * refreshes the seek bar and the time label, and re-posts itself until it is removed. Touching the
 * seek bar pauses that loop, and releasing the bar seeks and restarts it. onDestroy stops the loop
 * before it releases the player.
 */
package com.eltevio.radio.mobile.android.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists the record files with their durations and plays the tapped one, with a seek bar and the
 * elapsed / total time.
 */
public class RecordsActivity extends AbstractActivity implements
        AdapterView.OnItemClickListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "== RecordsActivity ->";

    /**
     * Starts empty, so when the directory cannot be read the row loop runs zero times and the list
     * stays blank.
     */
    private File[] mFiles = new File[0];
    /**
     * One player for every record: onItemClick resets it before each new file, and onDestroy
     * releases it.
     */
    private MediaPlayer mPlayer = new MediaPlayer();
    private SeekBar mSeekBar;
    private TextView mTimeTextView;
    /**
     * Created during construction on the main thread, so the posted updates run on the UI thread
     * and may touch the views.
     */
    private Handler mHandler = new Handler();

    // Shows the player position every 500 ms while a record is loaded.
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            long current = mPlayer.getCurrentPosition();
            long total = mPlayer.getDuration();
            mSeekBar.setProgress(Utils.getProgressPercentage(current, total));
            mTimeTextView.setText(Utils.milliSecondsToTimer(current) + " / " + Utils.milliSecondsToTimer(total));
            // The runnable re-posts itself, so it runs until removeCallbacks. Every post is
            // preceded by a removal, so only one loop runs at a time.
            mHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected int getContentTitle() {
        return R.string.records_title;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_records;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSeekBar = (SeekBar) findViewById(R.id.recordSeekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTimeTextView = (TextView) findViewById(R.id.recordTime);

        try {
            // File sorting compares path names, so the rows come in file-name order within the
            // directory.
            mFiles = new File(Utils.getMediaStorageDirPath(this)).listFiles();
            Arrays.sort(mFiles);
        } catch (IOException e) {
            Log.e(TAG, "No records directory", e);
        }

        List<Map<String, String>> rows = new ArrayList<>();
        for (File file : mFiles) {
            Map<String, String> row = new HashMap<>();
            row.put("name", file.getName());
            // Each duration is read once here, on the UI thread, for every file before the list is
            // shown.
            row.put("duration", Utils.milliSecondsToTimer(Utils.getAudioFileDuration(this, file.getPath())));
            rows.add(row);
        }
        ListView listView = (ListView) findViewById(R.id.recordsList);
        // The "name" and "duration" keys fill text1 and text2 of the platform two-line row.
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "duration"}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onDestroy() {
        // The loop is stopped before release, so it never queries a released player.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Seeking and the time updates stay off until the new record is prepared.
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Disabled so the user cannot seek while the player is reset and has no source.
        mSeekBar.setEnabled(false);
        // reset puts the player back in its idle state, which setDataSource needs before a new
        // path can be set on a used player.
        mPlayer.reset();
        try {
            mPlayer.setDataSource(mFiles[position].getPath());
            // prepare blocks until the file is ready, on the UI thread.
            mPlayer.prepare();
            mPlayer.start();
            mSeekBar.setEnabled(true);
            mHandler.post(mUpdateTimeTask);
        } catch (IOException e) {
            // On failure the seek bar stays disabled and no updates run, so the old time stays on
            // screen.
            Log.e(TAG, "Cannot play " + mFiles[position], e);
        }
    }

    /**
     * The bar's value is applied only when the user releases it, in onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The updates would move the bar under the finger.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // progressToTimer turns the bar's progress against the total duration into a position in
        // milliseconds.
        mPlayer.seekTo(Utils.progressToTimer(seekBar.getProgress(), mPlayer.getDuration()));
        mHandler.post(mUpdateTimeTask);
    }
}
