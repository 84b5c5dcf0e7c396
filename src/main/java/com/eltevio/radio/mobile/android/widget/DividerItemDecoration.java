/*
 * Passes context and orientation straight to the support library's DividerItemDecoration and adds
 * no behaviour of its own.
 */
package com.eltevio.radio.mobile.android.widget;

import android.content.Context;

/**
 * List divider; the support library's decoration draws the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
