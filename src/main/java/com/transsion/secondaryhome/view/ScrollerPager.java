/*
 * A FrameLayout shell that RemoteViews layouts may name, thanks to its @RemoteViews.RemoteView
 * annotation; its three constructors only pass through to FrameLayout and it adds no layout logic.
 */
package com.transsion.secondaryhome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import listener.OnPageChangeListener;

@RemoteViews.RemoteView
public class ScrollerPager extends FrameLayout {
    public ScrollerPager(Context context) {
        super(context);
    }

    public ScrollerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollerPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called locally this only logs an error; the listener is neither stored nor used.
     */
    public void setOnPageChangeListener(OnPageChangeListener mOnPageChangeListener) {
        Log.e("kolun_secondaryHome_sdk", "ScrollerPager.setOnPageChangeListener() method Local direct call is not supported!!!");
    }
}
