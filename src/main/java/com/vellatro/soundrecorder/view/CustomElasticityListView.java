/*
 * Wraps the parent elastic list view so that an exception thrown while laying out its children is
 * caught and logged at debug level instead of reaching the caller.
 */
package com.vellatro.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.transsion.widgetslib.widget.elasticitylistView.ElasticityListView;

public class CustomElasticityListView extends ElasticityListView {
    private final static String TAG = "CustomElasticityListView";

    public CustomElasticityListView(Context context) {
        super(context);
    }

    public CustomElasticityListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomElasticityListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void layoutChildren() {
        // A failed layout pass ends here without crashing; the debug log line is the only record
        // of the exception.
        try{
            super.layoutChildren();
        }catch (Exception e){
            Log.d(TAG,"layoutChildren e=" + e);
        }
    }
}
