// Replaces the OS UI library's bottom action bar (com.transsion.widgetslib.widget.FootOperationBar):
// its items are the child views the layout gives it; a click on child i reports action i.
package com.transsion.widgetslib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class FootOperationBar extends LinearLayout {
    public interface OnFootOptBarClickListener {
        void onFootOptBarClick(int action);
    }

    private OnFootOptBarClickListener listener;

    public FootOperationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            final int action = i;
            getChildAt(i).setOnClickListener(v -> {
                if (listener != null && v.isEnabled()) {
                    listener.onFootOptBarClick(action);
                }
            });
        }
    }

    public void setOnFootOptBarClickListener(OnFootOptBarClickListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** One flag per item, in item order; disabled items are dimmed and ignore clicks. */
    public void setItemsEnabled(boolean[] enabled) {
        for (int i = 0; i < getChildCount() && i < enabled.length; i++) {
            View item = getChildAt(i);
            item.setEnabled(enabled[i]);
            item.setAlpha(enabled[i] ? 1f : 0.4f);
        }
    }

    /** Landscape bars are lower: the items lose their vertical padding. */
    public void setLandscape(boolean landscape) {
        int pad = landscape ? 0 : (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            item.setPadding(item.getPaddingLeft(), pad, item.getPaddingRight(), pad);
        }
    }
}
