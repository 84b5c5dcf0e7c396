/*
 * Holds the app-wide radio catalogue and shared services for the whole process. onCreate starts
 * ads, analytics and the image loader, loads every radio from the database into a SparseArray
 * keyed by radio number, and stores the ExoPlayer user agent. The list getters rebuild fresh lists
 * from that array sorted by position, and next/previous navigation walks those lists with
 * wrap-around. The data source builders read userAgent, so they need onCreate to have run.
 */
package com.eltevio.radio.mobile.android;

import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.eltevio.radio.mobile.android.helper.RadioHelper;
import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.player.RtmpDataSourceFactory;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainApplication extends Application {

    /**
     * Set once in onCreate and passed to every HTTP data source factory built here; null until
     * then.
     */
    private String userAgent;

    /**
     * Keyed by radio number, so its own iteration follows number order rather than position, which
     * is why each getter re-sorts.
     */
    private SparseArray<Radio> mAllRadios;
    private FirebaseAnalytics mFireBaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        MobileAds.initialize(getApplicationContext(), getString(R.string.app_ad_id));

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(config);

        // Loaded synchronously so lookups and navigation have data before any activity starts.
        List<Radio> radios = RadioHelper.instance.loadAllRadiosFromDb(this);
        setAllRadios(radios);

        userAgent = Util.getUserAgent(this, "ExoPlayerDemo");
    }

    /**
     * Sorts the caller's list in place by position, then indexes it by number into a new array
     * that replaces the old one. Radios sharing a number keep only the one put last, which is the
     * higher position; e.g. positions 1 and 4 both numbered 7 leave the position-4 radio.
     */
    public void setAllRadios(List<Radio> radios) {

        Collections.sort(radios, new Comparator<Radio>() {

            /**
             * Compare items by position, to sort of ArrayList by this index.
             * @see Comparator#compare(Object, Object)
             */
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });

        mAllRadios = new SparseArray<>(radios.size());

        for (Radio radio : radios) {
            mAllRadios.put(radio.getNumber(), radio);
        }
    }

    public Radio getRadioByNumber(int number) {
        return mAllRadios.get(number, null);
    }

    /**
     * Returns the radio after the given one in position order, wrapping from last to first, or
     * null if the chosen list is empty.
     */
    public Radio getNextRadio(Radio radio, boolean onlyInFavorites) {
        List<Radio> radios;
        if (onlyInFavorites) {
            radios = getFavorites();
        } else {
            radios = getAllRadios();
        }

        if (radios.isEmpty()) {
            return null;
        }
        // indexOf uses Radio's equals and yields -1 for a radio not in the list, such as a
        // non-favourite in favourites mode; -1 is below size - 1, so the first radio comes back.
        int position = radios.indexOf(radio);

        // With three radios, index 2 wraps to 0 and index 1 gives 2.
        return radios.get(position < radios.size() - 1 ? position + 1 : 0);
    }

    public Radio getPreviousRadio(Radio radio, boolean onlyInFavorites) {
        List<Radio> radios;
        if (onlyInFavorites) {
            radios = getFavorites();
        } else {
            radios = getAllRadios();
        }

        if (radios.isEmpty()) {
            return null;
        }
        // A radio not in the list gives -1, which is not above 0, so the last radio comes back;
        // index 0 likewise wraps to size - 1.
        int position = radios.indexOf(radio);

        return radios.get(position > 0 ? position - 1 : radios.size() - 1);
    }

    /**
     * Builds a new list each call, so callers can reorder it without touching the array, though
     * the Radio objects themselves are shared.
     */
    public List<Radio> getAllRadios() {
        List<Radio> allRadios = new ArrayList<>();
        int size = mAllRadios.size();

        for (int i = 0; i < size; i++) {
            allRadios.add(mAllRadios.valueAt(i));
        }

        Collections.sort(allRadios, new Comparator<Radio>() {

            /**
             * Compare items by position, to sort of ArrayList by this index.
             * @see Comparator#compare(Object, Object)
             */
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });
        return allRadios;
    }

    /**
     * Favourite state is read from the stored Radio objects at call time, so a change made on one
     * of them shows up on the next call.
     */
    public List<Radio> getFavorites() {
        List<Radio> radios = new ArrayList<>();
        int size = mAllRadios.size();

        for (int i = 0; i < size; i++) {
            Radio radio = mAllRadios.valueAt(i);
            if (radio.isFavorite()) {
                radios.add(radio);
            }
        }

        Collections.sort(radios, new Comparator<Radio>() {

            /**
             * Compare items by position, to sort of ArrayList by this index.
             * @see Comparator#compare(Object, Object)
             */
            @Override
            public int compare(Radio lhs, Radio rhs) {
                return Integer.valueOf(lhs.getPosition()).compareTo(rhs.getPosition());
            }
        });

        return radios;
    }

    // --------------------------------------------------------------------------------- //
    // Analytics

    public void trackSelectedRadio(Radio radio) {

        Bundle bundle = new Bundle();
        // The radio's name is sent as the item id and its stream URL as the item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, radio.getName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, radio.getStreamUrl());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "radio");
        mFireBaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    // --------------------------------------------------------------------------------- //
    // ExoPlayer Utils

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        // ExoPlayer's default factory serves local schemes such as file or content itself and
        // hands other URIs to the HTTP factory below.
        return new DefaultDataSourceFactory(this, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter, Uri uri) {

        // Same wrapping as above, but with the RTMP factory built from this uri as the network
        // source.
        DataSource.Factory dataSourceFactory = new RtmpDataSourceFactory(uri);
        return new DefaultDataSourceFactory(this, bandwidthMeter, dataSourceFactory);
    }
}
