// Replaces the OS UI library's damping list container (com.transsion.widgetslib.view.damping.OSScrollbarLayout):
// a frame whose list moves with the over-scroll offset it is given.
package com.transsion.widgetslib.view.damping;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class OSScrollbarLayout extends FrameLayout {
    public OSScrollbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollOffset(float offset) {
        View content = getChildAt(0);
        if (content != null) {
            content.setTranslationY(offset);
        }
    }
}
