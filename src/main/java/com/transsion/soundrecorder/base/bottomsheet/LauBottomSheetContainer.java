package com.transsion.soundrecorder.base.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.transsion.soundrecorder.R;

/**
 * A container view holding the bottom sheet panel and the outside view needed
 * for showing the Dialog-like UI beneath the bottom sheet.
 * <p>
 * The measured height is extended by the sheet's maximum translation so the
 * bottom sheet can be positioned correctly.
 */

public class LauBottomSheetContainer extends FrameLayout {

    private LauBottomSheetPanel panel;
    private View outsideView;
    private boolean canceledOnTouchOutside = true;

    public LauBottomSheetContainer(Context context) {
        this(context, null);
    }

    /**
     * Tapping outside the sheet animates it closed instead of dismissing at once.
     */
    private void onOutsideClick(View v) {
        if (canceledOnTouchOutside) {
            panel.collapse();
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        canceledOnTouchOutside = cancel;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        panel = findViewById(R.id.container);
        outsideView = findViewById(R.id.touch_outside);
        panel.setOutsideView(outsideView);
        outsideView.setOnClickListener(view -> onOutsideClick(view));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is extended by the maximum translation so the panel has room to slide below
        // the visible area. The original measure mode is kept.
        int height = MeasureSpec.getSize(heightMeasureSpec) +
                getResources().getDimensionPixelSize(R.dimen.bottomsheet_max_translation);
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.getMode(heightMeasureSpec)));
    }

    public LauBottomSheetContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LauBottomSheetContainer(Context context, AttributeSet attrs,
                                   int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public LauBottomSheetContainer(Context context, AttributeSet attrs,
                                   int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
