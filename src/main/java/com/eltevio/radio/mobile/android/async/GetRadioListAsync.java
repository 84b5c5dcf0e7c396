/*
 * Loads the station list in the background and calls the listener before it starts and with the
 * result when it ends. doInBackground downloads only when the refresh interval has passed and the
 * device is online. It then merges the known favorite and position values, saves the result to the
 * database and records the time; otherwise it reads the database. mConnectionError is set on the
 * worker thread and read in onPostExecute, which AsyncTask runs on the UI thread after
 * doInBackground returns.
 */
package com.eltevio.radio.mobile.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.helper.PreferenceHelper;
import com.eltevio.radio.mobile.android.helper.RadioHelper;
import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.utils.IConstants;
import com.eltevio.radio.mobile.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Updates the radio list. It is downloaded from the radio-list server when the last download is
 * one hour old or more, keeping the favorite flag and the position of each radio already known
 * (the list given to execute, else the database's), and saved. Otherwise, offline or on a failed
 * download, the database's list is returned.
 */
public class GetRadioListAsync extends AsyncTask<List<Radio>, Void, List<Radio>> {

    private static final String TAG = "== GetRadioListAsync ->";

    public interface AsyncListener<T> {
        void onPreExecute();
        void onPostExecute(T result);
    }

    private final Context mContext;
    private final AsyncListener<List<Radio>> mListener;
    /**
     * True only when a download was due but the device was offline or the download failed; it
     * triggers the error toast.
     */
    private boolean mConnectionError;

    public GetRadioListAsync(Context context, AsyncListener<List<Radio>> listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        mListener.onPreExecute();
    }

    @SafeVarargs
    @Override
    protected final List<Radio> doInBackground(List<Radio>... params) {
        // The value is 0 before the first download, so the first run always downloads. Example:
        // last update at 10:00, checked at 10:30 with a one-hour interval: 30 minutes is less than
        // the interval, so the database list is used.
        long lastUpdateTime = PreferenceHelper.getLastRadiosUpdateTime(mContext);
        if (System.currentTimeMillis() - lastUpdateTime >= IConstants.RADIOS_UPDATE_INTERVAL) {
            if (Utils.isOnline(mContext)) {
                try {
                    // A list passed to execute takes precedence over the database as the source of
                    // favorite and position values.
                    List<Radio> knownRadios = params.length > 0 ? params[0] : RadioHelper.instance.loadAllRadiosFromDb(mContext);
                    List<Radio> radios = downloadRadios(knownRadios);
                    RadioHelper.instance.updateRadiosInDb(mContext, radios);
                    // The time is saved only after the database write succeeds, so a failed
                    // attempt is retried on the next run.
                    PreferenceHelper.setLastRadiosUpdateTime(mContext, System.currentTimeMillis());
                    return radios;
                } catch (IOException | JSONException e) {
                    Log.e(TAG, "=== radio list download failed: " + e);
                }
            }
            // Reached both when offline and after a caught failure; the database list is then
            // returned unchanged.
            mConnectionError = true;
        }
        return RadioHelper.instance.loadAllRadiosFromDb(mContext);
    }

    @Override
    protected void onPostExecute(List<Radio> radios) {
        if (mConnectionError) {
            Utils.showConnectionErrorToast(mContext);
        }
        mListener.onPostExecute(radios);
    }

    private List<Radio> downloadRadios(List<Radio> knownRadios) throws IOException, JSONException {
        // The whole response body is read into memory and only then parsed as UTF-8 JSON.
        HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.app_radios_url)).openConnection();
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        try {
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                json.write(buffer, 0, read);
            }
        } finally {
            // disconnect runs even when reading throws, and the exception still propagates to
            // doInBackground.
            connection.disconnect();
        }

        // [{"number": 1, "name": "...", "stream": "http://...", "logo": "http://..."}, ...]
        JSONArray array = new JSONArray(json.toString("UTF-8"));
        List<Radio> radios = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // getInt and getString throw JSONException when a field is missing, so one bad entry
            // aborts the whole download. A missing "logo" gives null.
            Radio radio = new Radio(item.getInt("number"), item.getString("name"), item.getString("stream"),
                    item.optString("logo", null), i, false);
            // Matched by number, so a renamed station keeps its flags. Example: server entry 7 at
            // index 0 and known station 7 at position 3, marked favorite, gives position 3 and
            // favorite; a new station at index 5 gets position 5 and not favorite.
            int index = knownRadios.indexOf(radio);
            if (index >= 0) {
                radio.setPosition(knownRadios.get(index).getPosition());
                radio.setFavorite(knownRadios.get(index).isFavorite());
            }
            radios.add(radio);
        }
        return radios;
    }
}
