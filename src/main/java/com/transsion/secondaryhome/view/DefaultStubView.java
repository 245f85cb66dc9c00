/*
 * A plain FrameLayout implementing OuterRecordViewListener that adds nothing beyond its
 * one-argument constructor.
 */
package com.transsion.secondaryhome.view;

import android.content.Context;
import android.widget.FrameLayout;

import listener.OuterRecordViewListener;

public class DefaultStubView extends FrameLayout implements OuterRecordViewListener {
    public DefaultStubView( Context context) {
        super(context);
    }
}
