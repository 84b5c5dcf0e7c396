/*
 * Wraps another RecyclerView scroll listener and pauses the image loader while the list is dragged
 * or flinging, according to the two flags, then resumes it when scrolling stops. Every event is
 * passed on to the custom listener after the loader's state is changed.
 */
package com.eltevio.radio.mobile.android.listener;

import android.support.v7.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses image loading while a RecyclerView scrolls or flings, and hands every event on to a
 * custom listener.
 */
public class PauseOnScrollListener extends RecyclerView.OnScrollListener {

    private final ImageLoader mImageLoader;
    private final boolean mPauseOnScroll;
    private final boolean mPauseOnFling;
    private final RecyclerView.OnScrollListener mCustomListener;

    public PauseOnScrollListener(ImageLoader imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                 RecyclerView.OnScrollListener customListener) {
        mImageLoader = imageLoader;
        mPauseOnScroll = pauseOnScroll;
        mPauseOnFling = pauseOnFling;
        mCustomListener = customListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
                // Resumes on idle whatever the flags say, so a pause from either state always ends
                // when the list stops. Example: with pauseOnScroll true and pauseOnFling false, a
                // fling pauses while dragging, keeps the pause through settling, and resumes at
                // idle.
                mImageLoader.resume();
                break;
            case RecyclerView.SCROLL_STATE_DRAGGING:
                if (mPauseOnScroll) {
                    mImageLoader.pause();
                }
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                if (mPauseOnFling) {
                    mImageLoader.pause();
                }
                break;
        }
        // The custom listener is called unconditionally, so it must not be null.
        mCustomListener.onScrollStateChanged(recyclerView, newState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        mCustomListener.onScrolled(recyclerView, dx, dy);
    }
}
