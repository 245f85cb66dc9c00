// Replaces the OS UI library's over-bound scroll view (not to be had): a NestedScrollView whose setup() lets the
// content be pulled past its bounds, shown with the platform's over-scroll edge effect.
package com.transsion.widgetslib.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.widget.NestedScrollView;

public class OverBoundNestedScrollView extends NestedScrollView {
    public OverBoundNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup() {
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }
}
