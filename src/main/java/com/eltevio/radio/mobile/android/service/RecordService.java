/*
 * Copies a radio stream into a file on a background thread and reports each stage to one bound
 * client through callbacks posted to the main looper. onBind keeps the radio from the intent.
 * startRecording builds the Record, sets the volatile mRecording flag and starts a thread that
 * runs run(). stopRecording, reached from onUnbind or from the copy thread at end of stream,
 * clears the flag that the copy loop polls. setServiceListener must come before startRecording,
 * because every posted callback invokes mListener directly.
 */
package com.eltevio.radio.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.utils.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Bound service that saves the raw stream of the radio given in the bind intent's "radio" extra
 * into a record file. Recording runs from startRecording until the client unbinds.
 */
public class RecordService extends Service implements Runnable {

    private static final String TAG = "== RecordService ->";

    /**
     * Event codes for notifyListener; ERROR, and any code other than the first three, reaches
     * onRecordError through the switch's default branch.
     */
    private static final int STARTING = 0;
    private static final int STOPPING = 1;
    private static final int STOPPED = 2;
    private static final int ERROR = 3;

    // Listener to be implemented by the bound client. Every call comes on the main thread.
    public interface RecordServiceListener {
        void onRecordStarting(Record record);
        void onRecordStopping(Record record);
        void onRecordStopped(Record record);
        void onRecordError(Record record);
    }

    // Binder returning this service instance to bound clients
    public class RecordServiceBinder extends Binder {
        public RecordService getService() {
            return RecordService.this;
        }
    }

    /**
     * Bound to the main looper, so callbacks posted from the copy thread still reach the client on
     * the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private RecordServiceListener mListener;
    private Radio mRadio;
    private Record mRecord;
    // True from startRecording until unbind or the end of the copy thread.
    private volatile boolean mRecording;

    @Override
    public IBinder onBind(Intent intent) {
        // Read on each bind, so startRecording always records the radio from the most recent bind
        // intent.
        mRadio = (Radio) intent.getSerializableExtra("radio");
        return new RecordServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding ends a recording in progress; returning false means a later bind gets onBind
        // again rather than onRebind.
        stopRecording();
        return false;
    }

    // Ends the copy loop; onRecordStopping is posted before the thread can post onRecordStopped.
    private synchronized void stopRecording() {
        // The guard makes a second call do nothing, so when unbind and the end of the stream both
        // stop the copy, only one onRecordStopping is posted; synchronized keeps both callers from
        // passing the check together.
        if (mRecording) {
            mRecording = false;
            notifyListener(STOPPING);
        }
    }

    public void setServiceListener(RecordServiceListener listener) {
        mListener = listener;
    }

    public void startRecording() {
        Date startTime = new Date();
        // Stays null when getRecordFilePath throws, which leads to the error branch below.
        String filePath = null;
        try {
            filePath = Utils.getRecordFilePath(this, mRadio, startTime);
        } catch (IOException e) {
            Log.e(TAG, "No record file", e);
        }
        // The Record is built even without a path, so onRecordError still receives a record to
        // report.
        mRecord = new Record(mRadio, startTime, filePath);
        if (filePath == null) {
            notifyListener(ERROR);
            return;
        }
        // Set before the thread starts, so the loop's first check sees true.
        mRecording = true;
        notifyListener(STARTING);
        new Thread(this).start();
    }

    /**
     * Copies the stream into the file until unbind or the end of the stream.
     */
    @Override
    public void run() {
        boolean ok = false;
        OutputStream out = null;
        HttpURLConnection connection = null;
        try {
            // A file that cannot be opened, or a connection that fails, throws IOException and
            // ends in onRecordError.
            out = new FileOutputStream(mRecord.getFilePath());
            connection = (HttpURLConnection) new URL(mRadio.getStreamUrl()).openConnection();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            // The flag is checked only between reads, so a stop takes effect once the current
            // blocking read returns.
            while (mRecording) {
                int count = in.read(buffer);
                // A negative count is end of stream: stopRecording clears the flag and posts
                // STOPPING, and the loop then exits; a zero count writes nothing and reads again.
                if (count < 0) {
                    stopRecording();
                } else {
                    out.write(buffer, 0, count);
                }
            }
            ok = true;
        } catch (IOException e) {
            Log.e(TAG, "Record failed", e);
        } finally {
            // Cleared on every exit path, including exceptions, so a failed copy no longer reads
            // as recording.
            mRecording = false;
            if (connection != null) {
                connection.disconnect();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Record not saved", e);
                // A failed close may leave the file incomplete, so the record is reported as an
                // error.
                ok = false;
            }
        }
        // After a stop this is posted behind STOPPING on the same looper, so the client sees
        // STOPPING first; a read error without a stop posts only ERROR.
        notifyListener(ok ? STOPPED : ERROR);
    }

    // Posts one listener call for the current record to the main looper.
    private void notifyListener(final int event) {
        // Captured when the event is posted, so a later startRecording replacing mRecord cannot
        // change which record this callback reports.
        final Record record = mRecord;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (event) {
                    case STARTING:
                        mListener.onRecordStarting(record);
                        break;
                    case STOPPING:
                        mListener.onRecordStopping(record);
                        break;
                    case STOPPED:
                        mListener.onRecordStopped(record);
                        break;
                    default:
                        mListener.onRecordError(record);
                }
            }
        });
    }
}
