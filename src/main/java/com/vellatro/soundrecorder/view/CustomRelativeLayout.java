/*
 * Groups a ruler view and a seek bar, both found by id after inflation, and forwards calls to them
 * so callers can drive the playback position, the marks and the ruler's time span through one
 * layout. Every public method reaches into those two children, so none may be called before
 * onFinishInflate has run, or the fields are still null.
 */
package com.vellatro.soundrecorder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.transsion.soundrecorder.R;

public class CustomRelativeLayout extends RelativeLayout{
    private CustomSeekBar mCustomSeekBar;
    private CustomRulerView mCustomRulerView;

    public CustomRelativeLayout(Context context) {
        super(context);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * index is the position in the seek bar's mark list and postion is the fraction of the bar
     * width where the mark is drawn, so 0.5 lands at the middle.
     */
    public void addMark(int index, float postion) {
        mCustomSeekBar.addMark(index, postion);
    }

    public int getProgress() {
        return mCustomSeekBar.getProgress();
    }

    public int getRectSeekWidth() {
        return mCustomSeekBar.getRectSeekWidth();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The casts throw ClassCastException if the layout puts other view types at these ids.
        mCustomRulerView = (CustomRulerView) findViewById(R.id.custom_ruler_view);
        mCustomSeekBar = (CustomSeekBar) findViewById(R.id.custom_seektar_view);
    }

    public void removeMark(int index) {
        mCustomSeekBar.removeMark(index);
    }

    public void setMax(int max) {
        mCustomSeekBar.setMax(max);
    }

    public void setOnSeekbarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        mCustomSeekBar.setOnSeekBarChangeListener(listener);
    }

    public void setOnSeekbarOnTouchListener(View.OnTouchListener listener) {
        mCustomSeekBar.setOnTouchListener(listener);
    }

    public void setProgress(int progress) {
        mCustomSeekBar.setProgress(progress);
    }

    public void setRecordTime(int time){
        mCustomRulerView.setRecordTime(time);
    }

    /**
     * Disabling also resets progress to 0, so the cursor goes back to the start; enabling does not
     * restore the previous progress.
     */
    public void setSeekBarDisable(){
        mCustomSeekBar.setClickable(false);
        mCustomSeekBar.setEnabled(false);
        mCustomSeekBar.setSelected(false);
        mCustomSeekBar.setProgress(0);
    }

    public void setSeekBarEnable(){
        mCustomSeekBar.setClickable(true);
        mCustomSeekBar.setEnabled(true);
        mCustomSeekBar.setSelected(true);
    }

    public void updateTag() {
        mCustomSeekBar.updateTag();
    }
}
