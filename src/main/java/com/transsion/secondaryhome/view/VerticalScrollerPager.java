/*
 * A FrameLayout shell that RemoteViews layouts may name through its @RemoteViews.RemoteView
 * annotation; its constructors only pass through to FrameLayout.
 */
package com.transsion.secondaryhome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import listener.OnPageChangeListener;

@RemoteViews.RemoteView
public class VerticalScrollerPager extends FrameLayout {

    public VerticalScrollerPager( Context context) {
        super(context);
    }

    public VerticalScrollerPager(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalScrollerPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 监听页面Index的变化回调
     */
    public void setOnPageChangeListener(OnPageChangeListener mOnPageChangeListener) {
        // A direct local call only logs an error; the listener is dropped, so nothing in this
        // object will ever call it.
        Log.e("kolun_secondaryHome_sdk", "VerticalScrollerPager.setOnPageChangeListener() method Local direct call is not supported!!!");
    }

}
