/*
 * A RecyclerView subclass marked with @RemoteViews.RemoteView so RemoteViews layouts may name it;
 * it adds no behaviour, and each constructor only passes its arguments to the matching
 * RecyclerView constructor.
 */
package com.transsion.secondaryhome.widgetlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RemoteViews;

import androidx.recyclerview.widget.RecyclerView;

@RemoteViews.RemoteView
public class OutScreenRecyclerView extends RecyclerView {
    public OutScreenRecyclerView(Context context) {
        super(context);
    }

    public OutScreenRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutScreenRecyclerView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
