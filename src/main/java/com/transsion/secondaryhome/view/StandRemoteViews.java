/*
 * A FrameLayout shell usable in RemoteViews layouts that implements OuterRecordViewListener and
 * adds no drawing or layout logic.
 */
package com.transsion.secondaryhome.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import listener.OuterRecordViewListener;

@RemoteViews.RemoteView
public class StandRemoteViews extends FrameLayout implements OuterRecordViewListener {

    public StandRemoteViews(Context context) {
        super(context);
    }

    public StandRemoteViews(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Its name matches the reflective action TranRemoteView.setStubClass records; called locally
     * it only logs an error and keeps nothing.
     */
    public void setViewStubClass(String stubClass) {
        Log.e("kolun_secondaryHome_sdk", "StandRemoteViews.setViewStubClass() method Local direct call is not supported!!!");
    }

}
