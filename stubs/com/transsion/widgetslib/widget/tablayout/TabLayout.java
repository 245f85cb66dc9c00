// Replaces the OS UI library's tab strip (com.transsion.widgetslib.widget.tablayout.TabLayout), a fork of
// the material TabLayout; it adds switching the tabs' touch on and off.
package com.transsion.widgetslib.widget.tablayout;

import android.content.Context;
import android.util.AttributeSet;

public class TabLayout extends com.google.android.material.tabs.TabLayout {
    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Disabled tabs ignore taps, so the page cannot change (used while items are selected). */
    public void setTabChildEnable(boolean enable) {
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            if (tab != null) {
                tab.view.setEnabled(enable);
                tab.view.setClickable(enable);
            }
        }
    }
}
