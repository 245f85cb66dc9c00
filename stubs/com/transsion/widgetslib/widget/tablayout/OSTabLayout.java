// Replaces the OS UI library's tab container (com.transsion.widgetslib.widget.tablayout.OSTabLayout):
// a frame that holds one TabLayout.
package com.transsion.widgetslib.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class OSTabLayout extends FrameLayout {
    private final TabLayout tabLayout;

    public OSTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabLayout = new TabLayout(context);
        addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }
}
