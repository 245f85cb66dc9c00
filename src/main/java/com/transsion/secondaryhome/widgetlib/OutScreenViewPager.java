/*
 * A ViewPager subclass marked with @RemoteViews.RemoteView so RemoteViews layouts may name it;
 * both constructors forward unchanged.
 */
package com.transsion.secondaryhome.widgetlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.viewpager.widget.ViewPager;

@RemoteViews.RemoteView
public class OutScreenViewPager extends ViewPager {
    public OutScreenViewPager(Context context) {
        super(context);
    }

    public OutScreenViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
