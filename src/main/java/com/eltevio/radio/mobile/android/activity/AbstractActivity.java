/*
 * Base screen for the app's drawer activities: onCreate builds a shared layout with toolbar,
 * navigation drawer and a native ad, then inflates the subclass's layout into its content frame.
 * Subclasses supply the title and layout resources through the two abstract methods, which run
 * inside super.onCreate, so they cannot rely on fields the subclass sets afterwards. Drawer items
 * open the matching activity, and the ad view follows the activity's resume, pause and destroy
 * callbacks.
 */
package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.utils.LogAdListener;
import com.eltevio.radio.mobile.android.utils.NavigationUtils;
import com.eltevio.radio.mobile.android.utils.Utils;

public abstract class AbstractActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "== AbstractActivity ->";

    /**
     * Protected so subclasses can reach the ad; onCreate expects the layout to contain adView, and
     * the lifecycle methods use it without a null check.
     */
    protected NativeExpressAdView mAdView;

    private DrawerLayout mDrawerLayout;
    private FrameLayout mFrameLayout;

    // --------------------------------------------------------------------------------- //
    // Life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "=== onCreate() => " + toString());
        super.onCreate(savedInstanceState);

        // Instantiates parent content with action bar, navigation drawer and advertisement
        setContentView(R.layout.activity);

        // Title
        setTitle(getContentTitle());

        // Action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Navigation drawer
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerListener(toggle);
        }
        // Aligns the toolbar's drawer indicator with the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // Content view
        mFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // Inflated with the frame as parent, so the subclass layout is attached as its child.
        getLayoutInflater().inflate(getContentView(), mFrameLayout);

        // Ad banner
        mAdView = (NativeExpressAdView) findViewById(R.id.adView);
        mAdView.setAdListener(new LogAdListener());
        AdRequest adRequestBanner = Utils.buildAdRequest();
        mAdView.loadAd(adRequestBanner);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.i(TAG, "=== onNavigationItemSelected() => " + toString());
        int id = item.getItemId();

        // An unmatched id opens nothing but still closes the drawer.
        if (id == R.id.drawerRadio) {
            NavigationUtils.openActivity(this, RadioActivity.class);

        } else if (id == R.id.drawerRecords) {
            NavigationUtils.openActivity(this, RecordsActivity.class);

        } else if (id == R.id.drawerAlarm) {
            NavigationUtils.openActivity(this, AlarmActivity.class);

        } else if (id == R.id.drawerTimer) {
            NavigationUtils.openActivity(this, SleepTimerActivity.class);

        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the tapped item as selected in the NavigationView.
        return true;
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "=== onResume() => " + toString());
        super.onResume();
        // Resumed after super.onResume, while pause and destroy below run before their super
        // calls, so the ad is active only while the activity is.
        mAdView.resume();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "=== onPause() => " + toString());
        mAdView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "=== onDestroy() => " + toString());
        mAdView.destroy();
        super.onDestroy();
    }

    // --------------------------------------------------------------------------------- //
    // Abstract activity

    protected abstract int getContentTitle();

    /**
     * Layout resource inflated into content_frame; getContentTitle returns the string resource
     * used as the title.
     */
    protected abstract int getContentView();
}
