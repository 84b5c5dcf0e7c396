/*
 * Shows the about screen: the two getters give its base activity the title and layout, and
 * onCreate wires the feedback and rate buttons to Utils helpers, each called with this activity.
 */
package com.eltevio.radio.mobile.android.activity;

import android.os.Bundle;
import android.view.View;

import com.eltevio.radio.mobile.android.R;
import com.eltevio.radio.mobile.android.utils.Utils;

/**
 * Shows the app name and version, with feedback and rate buttons.
 */
public class AboutActivity extends AbstractActivity {

    @Override
    protected int getContentTitle() {
        return R.string.about_title;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // findViewById returns null when the layout has no view with this id, so both buttons must
        // exist in activity_about or the setOnClickListener call throws a NullPointerException.
        findViewById(R.id.feedbackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openSendMailtoDeveloper(AboutActivity.this);
            }
        });
        findViewById(R.id.rateButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.openAppInStore(AboutActivity.this);
            }
        });
    }
}
