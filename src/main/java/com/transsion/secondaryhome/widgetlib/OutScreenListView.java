/*
 * A ListView subclass marked with @RemoteViews.RemoteView so layouts inflated through RemoteViews
 * may name it; each constructor only forwards its arguments to the matching ListView constructor.
 */
package com.transsion.secondaryhome.widgetlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class OutScreenListView extends ListView {
    public OutScreenListView(Context context) {
        super(context);
    }

    public OutScreenListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutScreenListView(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
