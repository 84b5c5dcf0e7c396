/*
 * Runs the main radio screen: it shows the stored stations in a list that can be filtered and
 * reordered by dragging, and sends playback and recording requests to two bound services. In
 * onCreate the stations are loaded from the database into MainApplication, and the adapter shows
 * either all of them or only favorites, depending on a saved preference. Station changes from
 * clicks and the next and previous buttons go through setAndPlayRadio, which may show an
 * interstitial ad first; after that, beginSetAndPlayRadio hands the station to RadioService. The
 * current radio, the recording flag and the bound flags are shared by the button handlers, the
 * service callbacks and the lifecycle methods. mRadioService stays null until the bind in onCreate
 * connects, so playback calls depend on that connection having happened.
 */
package com.eltevio.radio.mobile.android.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.eltevio.radio.mobile.android.MainApplication;
import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.adapter.RadioRecylerAdapter;
import com.eltevio.radio.mobile.android.async.GetRadioListAsync;
import com.eltevio.radio.mobile.android.helper.PreferenceHelper;
import com.eltevio.radio.mobile.android.helper.RadioHelper;
import com.eltevio.radio.mobile.android.listener.PauseOnScrollListener;
import com.eltevio.radio.mobile.android.model.Radio;
import com.eltevio.radio.mobile.android.model.Record;
import com.eltevio.radio.mobile.android.receiver.RadioIntentReceiver;
import com.eltevio.radio.mobile.android.service.RadioService;
import com.eltevio.radio.mobile.android.service.RecordService;
import com.eltevio.radio.mobile.android.utils.IConstants;
import com.eltevio.radio.mobile.android.utils.NavigationUtils;
import com.eltevio.radio.mobile.android.utils.Utils;
import com.eltevio.radio.mobile.android.widget.DividerItemDecoration;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.List;

public class RadioActivity extends AbstractActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        RadioRecylerAdapter.RadioArrayAdapterListener,
        RecordService.RecordServiceListener,
        RadioService.RadioServiceListener,
        GetRadioListAsync.AsyncListener<List<Radio>> {

    private static final String TAG = "== RadioActivity ->";

    /**
     * Remote Config key whose long value sets how often setAndPlayRadio shows an interstitial ad;
     * see that method for the arithmetic.
     */
    private static final String NBR_PLAYED_RADIOS_INTERSTITIAL_KEY = "nbr_played_radios_interstitial";

    /**
     * The station playing or last chosen. It is set by user picks, by the service's
     * onUpdateCurrentRadio callback and by the launch intent handled when the service connects.
     * The playback buttons do nothing while it is null.
     */
    private Radio mCurrentRadio;
    private MainApplication mMainApplication;
    private RadioService mRadioService;
    private RadioIntentReceiver mRadioIntentReceiver;
    private RecordService mRecordService;

    /**
     * These flags track whether each ServiceConnection has reported a connection, so that
     * unbindService is only called for a connection that is active.
     */
    private boolean mRadioServiceBound;
    private boolean mRecordServiceBound;
    private ServiceConnection mRadioServiceConnection;
    private ServiceConnection mRecordServiceConnection;
    /**
     * Set as soon as recording is requested, before the record service connects, and cleared by
     * stopRecording. Every station change and every play or stop press checks it and stops the
     * recording first.
     */
    private boolean mIsRecording;

    /**
     * Counts the calls to setAndPlayRadio for the ad schedule. The counter is not stored, so it
     * starts from zero each time the activity is created.
     */
    private int nbrPlayedRadios;

    private TextView radioStateTextView;
    private TextView recordStateTextView;
    private Button playButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button recordButton;

    private RadioRecylerAdapter mRadiosAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout mSwipeLayout;
    private SearchView searchView;
    private MenuItem searchMenuItem;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;

    /**
     * Created on the main thread, so both Runnables below run there and may touch views directly.
     */
    private Handler handler = new Handler();
    private Runnable mUpdateRecordingTimeTask;
    private long mRecordStartTime;
    private InterstitialAd mInterstitialAd;
    private FirebaseRemoteConfig mFireBaseRemoteConfig;
    private boolean unitTest;
    /**
     * Request code that matches the permission answer in onRequestPermissionsResult to the request
     * made in requestRecordPermission.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    public RadioActivity() {
        // Ticks once a second while recording: it shows the time since mRecordStartTime and posts
        // itself again. It only stops when removeCallbacks is called, which happens in
        // onRecordStopping, onRecordError or onDestroy.
        mUpdateRecordingTimeTask = new Runnable() {
            public void run() {
                long millis = System.currentTimeMillis() - mRecordStartTime;
                recordStateTextView.setText(getString(R.string.media_player_state_record_starting) + Utils.milliSecondsToTimer(millis));
                handler.postDelayed(this, 1000);
            }
        };
    }

    /**
     * Posted with a 2000 ms delay after a recording finishes or fails, so the final status stays
     * visible for two seconds before the label is hidden.
     */
    private Runnable mClearRecordingTimeTask = new Runnable() {
        public void run() {
            recordStateTextView.setText("");
            recordStateTextView.setVisibility(View.GONE);
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.activity_radio;
    }

    @Override
    protected int getContentTitle() {
        return R.string.app_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object holds the shared station list that the next/previous lookup,
        // favorites and the database save all read.
        mMainApplication = (MainApplication) getApplication();

        // The initialisation order matters: initializeUIElements sets up the views and the adapter
        // that the service callbacks later update, and initializeRadioService starts the bind that
        // eventually sets mRadioService.
        initializeFirebaseRemoteConfig();
        initializeFirebaseAds();
        initializeUIElements();
        initializeRadioService();
        initializeRecordService();

        // Listens for ACTION_AUDIO_BECOMING_NOISY, which is sent for example when headphones are
        // unplugged. It is unregistered in onDestroy.
        mRadioIntentReceiver = new RadioIntentReceiver();
        registerReceiver(mRadioIntentReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Each time the screen leaves the foreground, the application's full station list is
        // written back to the database in the background. This saves changes such as the positions
        // assigned after a drag.
        updateRadiosInDb();
    }

    @Override
    public void onDestroy() {
        if (mRadioServiceBound) {
            unbindService(mRadioServiceConnection);
            mRadioServiceBound = false;
        }
        // A recording in progress ends with the screen: its service is unbound and the timer stops.
        if (mIsRecording) {
            stopRecording();
            handler.removeCallbacks(mUpdateRecordingTimeTask);
        }

        // Pairs with the registerReceiver call in onCreate. Leaving it out would leak the receiver
        // registered with this activity's context.
        unregisterReceiver(mRadioIntentReceiver);

        super.onDestroy();
    }

    private void updateRadiosInDb() {
        // The database write runs on an AsyncTask worker thread, so onStop returns without waiting
        // for it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                RadioHelper.instance.updateRadiosInDb(RadioActivity.this, mMainApplication.getAllRadios());
                return null;
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {
        // The default back behaviour is replaced: back never closes the screen directly and always
        // opens the cancel, minimize or exit dialog.
        prepareForExit();
    }

    private void initializeFirebaseRemoteConfig() {
        mFireBaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The XML defaults give getLong a value before any fetch succeeds, so setAndPlayRadio can
        // always read the ad interval.
        mFireBaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The argument is in seconds: 43200 s is 12 h. Within that window the Remote Config
        // library serves cached values instead of fetching again.
        long cacheExpiration = 43200L; // 12 hours

        mFireBaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // Fetched values are only activated when the fetch succeeds. After a failure the
                // defaults or earlier activated values stay in effect.
                if (task.isSuccessful()) {
                    Log.d(TAG, "Remote Config Fetch Succeeded");
                    mFireBaseRemoteConfig.activateFetched();
                } else {
                    Log.d(TAG, "Remote Config Fetch failed");
                }
            }
        });
    }

    private void initializeFirebaseAds() {
        // Interstitial Ad.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources().getString(R.string.app_ad_unit_id_interstitial));
        // The listener keeps one ad loading at all times: a new request goes out after the ad is
        // closed and after a load fails.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i(TAG, "=== onAdLoaded()");
            }

            @Override
            public void onAdClosed() {
                Log.i(TAG, "=== onAdClosed()");
                requestNewInterstitialAd();
                // When an ad was shown, setAndPlayRadio did not start the station. Playback starts
                // here, once the user closes the ad, using the mCurrentRadio it stored.
                beginSetAndPlayRadio();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i(TAG, "=== onAdFailedToLoad()");
                requestNewInterstitialAd();
            }
        });

        requestNewInterstitialAd();
    }

    private void requestNewInterstitialAd() {
        AdRequest adRequestInterstitial = Utils.buildAdRequest();
        mInterstitialAd.loadAd(adRequestInterstitial);
    }

    private void initializeUIElements() {
        radioStateTextView = (TextView) findViewById(R.id.radio_state);
        recordStateTextView = (TextView) findViewById(R.id.record_state);

        playButton = (Button) findViewById(R.id.playBtn);
        // Toggles between pause and play on the service. Any recording is stopped first, because
        // recording is tied to the stream that is currently playing.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (mCurrentRadio != null) {
                    if (mIsRecording) {
                        stopRecording();
                    }

                    if (mRadioService.isPlaying()) {
                        mRadioService.pauseRadio();
                    } else {
                        mRadioService.playRadio();
                    }
                }
            }
        });

        stopButton = (Button) findViewById(R.id.stopBtn);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (mCurrentRadio != null) {
                    if (mIsRecording) {
                        stopRecording();
                    }
                    // Stopping playback also ends any recording, for the same reason as with
                    // pause.
                    mRadioService.stopRadio();
                }
            }
        });

        nextButton = (Button) findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (mCurrentRadio != null) {
                    if (mIsRecording) {
                        stopRecording();
                    }

                    // Next and previous stay inside the list currently shown: when only favorites
                    // are displayed, they move between favorites only. A null result means there
                    // is no neighbour, and nothing happens.
                    boolean favoritesChecked = PreferenceHelper.getDisplayOnlyFavorites(RadioActivity.this);
                    Radio nextRadio = mMainApplication.getNextRadio(mCurrentRadio, favoritesChecked);
                    if (nextRadio != null) {
                        // This goes through setAndPlayRadio, so stepping through stations also
                        // counts toward the interstitial ad schedule.
                        setAndPlayRadio(nextRadio);
                    }
                }
            }
        });

        previousButton = (Button) findViewById(R.id.previousBtn);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                if (mCurrentRadio != null) {
                    if (mIsRecording) {
                        stopRecording();
                    }

                    boolean favoritesChecked = PreferenceHelper.getDisplayOnlyFavorites(RadioActivity.this);
                    Radio previousRadio = mMainApplication.getPreviousRadio(mCurrentRadio, favoritesChecked);
                    if (previousRadio != null) {
                        setAndPlayRadio(previousRadio);
                    }
                }
            }
        });

        recordButton = (Button) findViewById(R.id.recordBtn);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Recording needs the external-storage permission, so the click checks that
                // permission before toggling recording.
                checkPermissionAndStartRecording();
            }
        });

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.radiosListWrapper);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(R.color.colorPrimaryDark, R.color.dark_gray);
        mSwipeLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.dark_gray);

        recyclerView = (RecyclerView) findViewById(R.id.radiosList);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // Dragging starts only on a long press, never on a plain move. That way normal scrolling
        // does not reorder the list.
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        mRecyclerViewDragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {
            @Override
            public void onItemDragStarted(int position) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                // Pull-to-refresh is turned off during a drag, so dragging an item down is not
                // taken as a refresh gesture.
                mSwipeLayout.setEnabled(false);
            }

            @Override
            public void onItemDragPositionChanged(int fromPosition, int toPosition) {
                // Nothing, for now!
            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                recyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

                int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                // Refresh is allowed again only if the top item is fully visible (position 0, or
                // -1 when no item is fully visible), no drag is running and the search field is
                // not shown. The scroll listener below uses the same test.
                mSwipeLayout.setEnabled(firstPos <= 0 && !mRecyclerViewDragDropManager.isDragging() && (searchView == null || !searchView.isShown()));

                // Update position in adapter.
                List<Radio> radios = mRadiosAdapter.getData();
                // Positions are renumbered 0 to n-1 in the new display order. When only favorites
                // are shown, only those entries get new numbers. The onStop save then stores the
                // order through the application's list.
                int size = radios.size();
                for (int i = 0; i < size; i++) {
                    Radio r = radios.get(i);
                    r.setPosition(i);
                }
            }

            @Override
            public void onItemDragMoveDistanceUpdated(int offsetX, int offsetY) {
                // Nothing, for now!
            }
        });

        // Load data from the database.
        List<Radio> radios = RadioHelper.instance.loadAllRadiosFromDb(this);
        // The application's list is the full station set, and the favorites view is derived from
        // it. When the favorites preference is on, the adapter gets only the favorites.
        mMainApplication.setAllRadios(radios);

        // Set the adapter.
        boolean displayOnlyFavorites = PreferenceHelper.getDisplayOnlyFavorites(this);
        List<Radio> radiosList = displayOnlyFavorites ? mMainApplication.getFavorites() : radios;
        mRadiosAdapter = new RadioRecylerAdapter(this, radiosList, this);
        // The RecyclerView gets the drag manager's wrapper, while this activity keeps
        // mRadiosAdapter for data changes, filtering and selection.
        final RecyclerView.Adapter wrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mRadiosAdapter);
        recyclerView.setAdapter(wrappedAdapter);
        mRecyclerViewDragDropManager.attachRecyclerView(recyclerView);

        // On scroll listener.
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
                mSwipeLayout.setEnabled(firstPos <= 0 && !mRecyclerViewDragDropManager.isDragging() && (searchView == null || !searchView.isShown()));
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        // Universal Image Loader's listener pauses image loading during touch scrolling but not
        // during flings, and passes every scroll event on to the listener above.
        recyclerView.addOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, false, onScrollListener));

        // Divider.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    }

    private void initializeRadioService() {
        mRadioServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Casting to RadioServiceBinder works because RadioService is a local service
                // bound within the same process.
                RadioService.RadioServiceBinder binder = (RadioService.RadioServiceBinder) service;
                mRadioService = binder.getService();
                mRadioServiceBound = true;

                // The listener is registered before any playback starts, so state and
                // current-radio callbacks arrive from the first play onward.
                mRadioService.setServiceListener(RadioActivity.this);

                // When the launch intent carries a true "start" extra and a "radioNumber" extra,
                // that station plays as soon as the service is ready. This path calls
                // beginSetAndPlayRadio directly, so it skips the ad counter.
                boolean fromAlarmReceiver = getIntent().getExtras() != null && getIntent().getExtras().getBoolean("start");
                if (fromAlarmReceiver) {
                    Serializable radioNbrSerializable = getIntent().getExtras().getSerializable("radioNumber");
                    if (radioNbrSerializable != null) {
                        // The extra must be an Integer, because the unboxing cast throws for any
                        // other Serializable.
                        int radioNumber = (Integer) radioNbrSerializable;
                        mCurrentRadio = mMainApplication.getRadioByNumber(radioNumber);
                        beginSetAndPlayRadio();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mRadioServiceBound = false;
            }
        };

        Intent intent = new Intent(this, RadioService.class);
        bindService(intent, mRadioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void initializeRecordService() {
        // Only the connection is built here, without binding. startRecording does the bind, and
        // recording begins in onServiceConnected, once the service is reachable.
        mRecordServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                RecordService.RecordServiceBinder binder = (RecordService.RecordServiceBinder) service;
                mRecordService = binder.getService();
                mRecordServiceBound = true;
                mRecordService.setServiceListener(RadioActivity.this);
                mRecordService.startRecording();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                mRecordServiceBound = false;
            }
        };
    }

    /**
     * When ready the icon follows isPlaying. Buffering always shows pause, and idle and ended show
     * play. Any other value leaves the button as it was, but the label below is still updated.
     */
    private void updateRadioButtons(Radio radio, boolean isPlaying, int playerState) {
        // Update play button state.
        switch (playerState) {
            case ExoPlayer.STATE_READY:
                if (isPlaying) {
                    playButton.setBackgroundResource(R.drawable.btn_pause);
                } else {
                    playButton.setBackgroundResource(R.drawable.btn_play);
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                playButton.setBackgroundResource(R.drawable.btn_pause);
                break;
            case ExoPlayer.STATE_IDLE:
            case ExoPlayer.STATE_ENDED:
                playButton.setBackgroundResource(R.drawable.btn_play);
                break;

            default:
                break;
        }

        // Update radio state label.
        radioStateTextView.setText(radio.getName() + "  [" + Utils.getMediaPlayerStateLabel(this, isPlaying, playerState) + "]");
    }

    private void setAndPlayRadio(Radio radio) {
        mCurrentRadio = radio;

        // The remote value is the divisor, so it must be nonzero. The post-increment tests the old
        // count: with 3, calls 1 to 5 see 0, 1, 2, 0, 1, so an ad is due on the 2nd, 5th, 8th and
        // later calls. With 1 the remainder is always 0, so no ad is ever shown.
        long nbrPlayedRadiosInterstitial = mFireBaseRemoteConfig.getLong(NBR_PLAYED_RADIOS_INTERSTITIAL_KEY);

        // The ad is skipped when none has loaded yet. Then playback starts immediately, and that
        // call's chance for an ad is used up because the counter already moved on.
        if ((nbrPlayedRadios++ % nbrPlayedRadiosInterstitial) == 1 && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            beginSetAndPlayRadio();
        }
    }

    private void beginSetAndPlayRadio() {
        // Set the radio and play it.
        mRadioService.setRadio(mCurrentRadio);
        mRadioService.playRadio();
    }

    private void startRecording() {
        // Recording only starts while the service reports that it is playing. Otherwise a toast
        // explains why nothing happened.
        if (mRadioService.isPlaying()) {
            // The flag is set before the bind connects, so every stop path treats the recording as
            // active from this point.
            mIsRecording = true;
            Intent intent = new Intent(this, RecordService.class);
            // The station reaches RecordService through an intent extra, which requires Radio to
            // be Parcelable or Serializable.
            intent.putExtra("radio", mCurrentRadio);
            bindService(intent, mRecordServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Toast.makeText(this, getString(R.string.media_player_state_record_no_radio_playing), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        // Unbinding only happens if the connection was reported. The record button and label are
        // then reset by the RecordServiceListener callbacks, not here.
        mIsRecording = false;
        if (mRecordServiceBound) {
            unbindService(mRecordServiceConnection);
            mRecordServiceBound = false;
        }
    }

    /**
     * Cancel only closes the dialog. Minimize moves the task to the background while playback
     * continues. Exit sends "action_close" to RadioService, finishes the activity and opens the
     * home screen.
     */
    private void prepareForExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.app_exit_confirmation_message));
        builder.setNegativeButton(getString(R.string.action_cancel_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(getString(R.string.action_minimize_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Toast.makeText(RadioActivity.this, getString(R.string.app_minimize_message), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                moveTaskToBack(false);
            }
        });
        builder.setPositiveButton(getString(R.string.action_exit_label), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                Toast.makeText(getApplicationContext(), getString(R.string.app_exit_done_message), Toast.LENGTH_SHORT).show();

                Intent radioServiceIntent = new Intent(RadioActivity.this, RadioService.class);
                radioServiceIntent.setAction("action_close");
                // The close request is delivered with startService and a custom action, which
                // reaches the service through onStartCommand and not through the binding.
                startService(radioServiceIntent);

                finish();

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        // Favorites switch state.
        boolean favoritesChecked = PreferenceHelper.getDisplayOnlyFavorites(this);
        // The checkmark is restored from the saved preference, so it matches the list that
        // initializeUIElements chose.
        menu.findItem(R.id.favorite).setChecked(favoritesChecked);

        // Search.
        searchMenuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While searching, the banner ad is hidden and long-press dragging is switched
                // off, so the filtered view cannot be reordered. Collapsing the search undoes
                // both.
                mAdView.setVisibility(View.GONE);
                mRecyclerViewDragDropManager.setInitiateOnLongPress(false);
                return true; // Return true to expand action view.
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mAdView.setVisibility(View.VISIBLE);
                mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
                return true; // Return true to collapse action view.
            }
        });

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering happens on each keystroke through the adapter's Filter. Returning
                // false leaves the SearchView's default handling in place.
                mRadiosAdapter.getFilter().filter(newText);
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.favorite) {
            List<Radio> radios;

            // The menu item's checked state is the source of truth: the new state is applied to
            // the item, the preference is saved and the list is rebuilt from the application's
            // full or favorites list.
            if (item.isChecked()) {
                item.setChecked(false);
                radios = mMainApplication.getAllRadios();
                PreferenceHelper.setDisplayOnlyFavorites(this, false);
            } else {
                item.setChecked(true);
                radios = mMainApplication.getFavorites();
                PreferenceHelper.setDisplayOnlyFavorites(this, true);
            }

            // Update adapter.
            mRadiosAdapter.clear();
            for (Radio radio : radios) {
                mRadiosAdapter.add(radio);
            }
            mRadiosAdapter.notifyDataSetChanged();

            // Update selection.
            if (mCurrentRadio != null) {
                mRadiosAdapter.setSelection(mCurrentRadio);
            }
            return true;
        } else if (item.getItemId() == R.id.refresh) {
            onRefresh();
            return true;
        } else if (item.getItemId() == R.id.about) {
            NavigationUtils.openActivity(this, AboutActivity.class);
            return true;
        } else if (item.getItemId() == R.id.share) {
            Utils.shareApplication(this);
            return true;
        } else if (item.getItemId() == R.id.exit) {
            prepareForExit();
            // Exit returns false even though the dialog has already been shown.
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Service callback for station changes that the service makes. The selection and scroll keep
     * the list in step with the service.
     */
    @Override
    public void onUpdateCurrentRadio(Radio radio) {
        mCurrentRadio = radio;
        mRadiosAdapter.setSelection(radio);

        // Scroll to the selected position.
        recyclerView.scrollToPosition(mRadiosAdapter.getSelectedPosition());
    }

    @Override
    public void onUpdateRadioState(Radio radio, boolean playWhenReady, int playbackState) {
        // Here `playWhenReady` indicates whether the resource will start playing as soon as its buffer is ready.
        updateRadioButtons(radio, playWhenReady, playbackState);
    }

    @Override
    public void onError(Exception e) {
        // Only errors that have a localized message are logged and shown. Errors with a null
        // message are dropped without any notice.
        String errorString = e.getLocalizedMessage();
        if (errorString != null) {
            Log.e(TAG, "=== onError: " + errorString);
            Toast.makeText(RadioActivity.this, errorString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRecordStarting(Record record) {
        recordStateTextView.setVisibility(View.VISIBLE);
        recordButton.setPressed(true);
        // Elapsed time is measured from the Record's own start time, not from the button press.
        // The immediate post shows 0 first, and the task then repeats every second.
        mRecordStartTime = record.getStartTime().getTime();
        handler.post(mUpdateRecordingTimeTask);
    }

    @Override
    public void onRecordStopping(Record record) {
        recordStateTextView.setText(getString(R.string.media_player_state_record_saving));
        // The ticker stops here, while the file is being saved. The "finished" text follows in
        // onRecordStopped.
        handler.removeCallbacks(mUpdateRecordingTimeTask);
    }

    @Override
    public void onRecordStopped(Record record) {
        recordButton.setPressed(false);
        recordStateTextView.setText(getString(R.string.media_player_state_record_finished));
        handler.postDelayed(mClearRecordingTimeTask, 2000);
    }

    @Override
    public void onRecordError(Record record) {
        recordButton.setPressed(false);
        recordStateTextView.setText(getString(R.string.media_player_state_record_error));
        // The ticker is removed here as well, because this path resets the label without relying
        // on onRecordStopping to stop it.
        handler.removeCallbacks(mUpdateRecordingTimeTask);
        handler.postDelayed(mClearRecordingTimeTask, 2000);
    }

    @Override
    public void onPreExecute() {
        // Called by GetRadioListAsync before it fetches: the refresh spinner and a toast show that
        // an update is in progress.
        mSwipeLayout.setRefreshing(true);
        Toast.makeText(this, getString(R.string.app_radios_update_title), Toast.LENGTH_SHORT).show();
        // Moves the stored last-update time back by one update interval before the list fetch
        // runs.
        PreferenceHelper.setLastRadiosUpdateTime(this, PreferenceHelper.getLastRadiosUpdateTime(this) - IConstants.RADIOS_UPDATE_INTERVAL);
    }

    @Override
    public void onPostExecute(List<Radio> radios) {
        // The toast includes the number of fetched stations, so radios must not be null here.
        Toast.makeText(this, getString(R.string.app_radios_update_done_ok, radios.size()), Toast.LENGTH_SHORT).show();

        // Update model.
        mMainApplication.setAllRadios(radios);

        // Update adapter.
        boolean displayOnlyFavorites = PreferenceHelper.getDisplayOnlyFavorites(this);
        List<Radio> radiosToDisplay = displayOnlyFavorites ? mMainApplication.getFavorites() : radios;
        mRadiosAdapter.clear();
        for (Radio radio : radiosToDisplay) {
            mRadiosAdapter.add(radio);
        }
        mRadiosAdapter.notifyDataSetChanged();

        // Hide the refresh progress bar.
        mSwipeLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // Used both by the pull-to-refresh gesture and by the refresh menu item. The current list
        // is passed to the task, whose results come back through onPreExecute and onPostExecute.
        new GetRadioListAsync(this, this).execute(mMainApplication.getAllRadios());
    }

    @Override
    public void onRadioClick(Radio radio) {
        // With the unit-test flag set, clicks on items do not stop recording or start playback.
        if (!unitTest) {
            if (mIsRecording) {
                stopRecording();
            }
            setAndPlayRadio(radio);
        }
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest = unitTest;
    }

    private void checkPermissionAndStartRecording() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission is available. Starting recording.");

            // Permissions are granted, toggle recording.
            if (mCurrentRadio != null) {
                // The record button toggles recording. Nothing happens if no station has been
                // chosen.
                if (mIsRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }
        } else {
            // Permission is not available. Request the permission.
            requestRecordPermission();
        }
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE}
     * permission. If an additional rationale should be displayed, the user has
     * to launch the request from a SnackBar that includes additional
     * information.
     */
    private void requestRecordPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(mSwipeLayout, "WRITE_EXTERNAL_STORAGE access is required to start recording.",
                    Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission.
                    ActivityCompat.requestPermissions(RadioActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }).show();
        } else {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            Log.e(TAG, "Permission is not available. Requesting WRITE_EXTERNAL_STORAGE permission.");
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The answer is only logged. A grant does not start recording, so the user has to
            // press the record button again.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission request was granted.");

                } else {
                    // Permission was denied or request was cancelled.
                    Log.e(TAG, "WRITE_EXTERNAL_STORAGE permission request was denied.");

                }
                break;
        }
    }
}
