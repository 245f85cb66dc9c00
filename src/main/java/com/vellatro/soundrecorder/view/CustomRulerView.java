/*
 * Draws a horizontal time ruler across the screen width, with a 20dp margin on each side and up to
 * seven labelled ticks. setRecordTime stores the total duration in seconds and triggers a redraw.
 * onDraw then places one tick per second when the duration is under 6, and otherwise seven ticks
 * that split it into six parts. It uses courseTime to pick each tick's second value and
 * getCourseTime to format it. Pixel positions come from the window width and the on-screen
 * location read once in init.
 */
package com.vellatro.soundrecorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.transsion.soundrecorder.R;

import app.util.RecorderUtils;
import app.ui.ScreenUtils;

public class CustomRulerView extends View{
    private int lineWidth = 3;
    private int mMinHeight;
    /**
     * Taken from getLocationOnScreen during construction and never refreshed, so the baseline does
     * not follow later moves of the view.
     */
    private int viewTop;
    private int mLineColor;
    private int screenWidth;
    private int lineHeight;
    private int textHeight;
    /**
     * Usable ruler span in pixels: the window width minus linePadding on both sides.
     */
    private int lineLength;
    private int linePadding;
    private Paint linePaint,textPaint;
    private int recordTime;

    public CustomRulerView(Context context) {
        super(context);
        init(context);
    }

    public CustomRulerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The color is read before init so both paints pick it up; the minimum height is read
        // after init because init resets mMinHeight to 60, which then serves as the attribute's
        // default.
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.CustomRulerView);
        mLineColor = ta.getColor(1, 0xffffffff);
        init(context);
        mMinHeight = ta.getDimensionPixelOffset(0, mMinHeight);
        ta.recycle();
    }

    /**
     * Returns the second shown at tick index 0 to 6 for a duration in seconds, choosing a split by
     * divisibility so ticks land on whole seconds.
     */
    private int courseTime(int duration,int index){
        int time = 0;
        // Duration divisible by 6 splits evenly, e.g. duration 12, index 4 gives 4 * 2 = 8.
        if ((duration%6)==0){
            time = index * (duration/6);
        } else if ((duration %3)==0){
            // Odd multiples of 3: even ticks sit at thirds and odd ticks midway, e.g. duration 9,
            // index 3 gives start 6, end 3, middle 1, time 4.
            if (index%2 == 0){
                time = (index /2 *(duration/3));
            } else {
                int start = ((index + 1)/2 * (duration/3));
                int end = ((index - 1)/2 * (duration/3));
                int middle = (start -end)/2;
                time = end + middle;
            }
        } else if ((duration %2) == 0){
            // Even durations put ticks 0, 3 and 6 on the halves, e.g. duration 8, index 3 gives 4.
            if (index%3 ==0) {
                time = (index/3) * (duration/2);
            } else {
                // Each half is split by its own length, e.g. duration 8 gives length 4 and index 4
                // gives 4 + 1 = 5; duration 10 gives length 5 and index 5 gives 2 + 5 + 2 - 1 = 8.
                int length = duration/2;
                if (length%3 == 1) {
                    if (index < 3) {
                        time = index * (length / 3);
                    } else {
                        time = length + ((length / 3) * (index - 3));
                    }
                } else if (length%3 == 2){
                    if (index < 3) {
                        if (index == 2) {
                            time = (index - 1) + index * (length/3);
                        } else {
                            time = index + (index * (length / 3));
                        }
                    }else if (index == 5){
                        time = (index - 3) + length + (length/3 * (index - 3)) - 1;
                    } else {
                        time = (index - 3) + length + (length/3 * (index - 3));
                    }
                }
            }
        } else {
            // Odd durations not divisible by 3 pin 0, the floored half and the end, then fill each
            // half separately.
            if (index == 0) return 0;
            if (index == 3) {
                time = duration/2;
            } else if (index == 6) {
                time = duration;
            } else {
                if (index < 3) {
                    int length = duration / 2;
                    if (length%3 == 1) {
                        time = index * (length / 3);
                    } else if (length%3 == 2){
                        if (index == 2) {
                            time = (index - 1) + index * (length/3);
                        } else {
                            time = index + (index * (length / 3));
                        }
                    } else {
                        time = index * (length / 3);
                    }

                } else {
                    // The second half is one second longer, e.g. duration 11: index 4 gives 5 + 1
                    // + 1 = 7, index 5 gives 5 + 2 + 2 = 9.
                    int length = (duration / 2) + 1;
                    if (length%3 == 1) {
                        time = duration / 2 + (length - 1) / 3 * (index - 3);
                    } else if ((duration / 2)%3 == 2){
                        time = duration / 2 + ((duration / 2)/3) * (index - 3) + (index - 3);
                    } else {
                        time = duration / 2 + length/3 * (index - 3);
                    }
                }
            }
        }
        return time;
    }

    /**
     * Formats a time in seconds as a ruler label; whole days are dropped.
     */
    private String getCourseTime(int time) {
        String s ;
        int dayDistance, hourDistance, minuteDistance,secondDistance;
        // Example: 90061 loses one day, leaving 1 hour, 1 minute and 1 second.
        dayDistance = time/(24*3600);
        time = time-dayDistance*24*3600;
        hourDistance = time/3600;
        time = time -hourDistance*3600;
        minuteDistance = time/60;
        secondDistance = time -minuteDistance*60;
        // A nonzero hour selects the hour pattern; otherwise the minute-second pattern is used,
        // e.g. 125 gives 2 minutes and 5 seconds.
        if (hourDistance != 0){
            s = String.format(getContext().getResources().getString(R.string.recorder_playback_time_record_hour_m), hourDistance, minuteDistance, secondDistance);
        } else if (minuteDistance != 0){
            s = String.format(getContext().getResources().getString(R.string.recorder_playback_time_record_minute_s), minuteDistance, secondDistance);
        } else {
            s = String.format(getContext().getResources().getString(R.string.recorder_playback_time_record_minute_s), minuteDistance, secondDistance);
        }
        return s;
    }

    /**
     * Sets pixel sizes from dp, fixes the line length from the current window width and builds
     * both paints from mLineColor, so the color must be set before this runs.
     */
    private void init(Context context) {
        mMinHeight = 60;
        int length[] = new int[2];
        screenWidth = ScreenUtils.getWindowBounds().width();
        linePadding = RecorderUtils.dpToPx(context,20);
        lineHeight = RecorderUtils.dpToPx(context, 10);
        textHeight = RecorderUtils.dpToPx(context, 20);
        lineLength = screenWidth - linePadding*2 ;
        getLocationOnScreen(length);
        viewTop = length[1];
        linePaint = new Paint();
        textPaint = new Paint();
        textPaint.setColor(mLineColor);
        textPaint.setTextSize(RecorderUtils.dpToPx(context,8));
        textPaint.setAntiAlias(true);
        linePaint.setColor(mLineColor);
        linePaint.setStrokeWidth(lineWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        canvas.drawLine(linePadding, viewTop, screenWidth-linePadding,
                viewTop, linePaint);
        // While recordTime is 0 only the baseline is drawn, which also keeps the divisions by
        // recordTime below from running.
        if (recordTime != 0) {
            if (recordTime < 6) {
                // Short durations get one tick per second, e.g. 4 seconds gives ticks 0 to 4
                // spaced lineLength / 4 apart.
                for (int i = 0; i <= recordTime; i++) {
                    String s = getCourseTime(i);
                    // The last tick is pinned to the right end instead of computed, since the
                    // integer division of lineLength can leave it a few pixels short.
                    if (i == recordTime) {
                        canvas.drawLine(screenWidth - linePadding, viewTop, screenWidth - linePadding,
                                viewTop + lineHeight, linePaint);
                        // Labels are centered on their tick by shifting left by half the measured
                        // text width.
                        canvas.drawText(s, screenWidth - linePadding - textPaint.measureText(s) / 2,
                                viewTop + textHeight, textPaint);
                    } else {
                        canvas.drawLine(linePadding + lineLength / recordTime * i,viewTop,linePadding + lineLength / recordTime * i,
                                viewTop + lineHeight, linePaint);
                        canvas.drawText(s, linePadding + lineLength / recordTime * i - textPaint.measureText(s) / 2,
                                viewTop + textHeight, textPaint);
                    }
                }
            } else {
                // Longer durations always get seven ticks at sixths of lineLength, with their
                // seconds taken from courseTime.
                for (int i = 0; i <= 6; i++) {
                    String s = getCourseTime(courseTime(recordTime, i));
                    if (i == 6){
                        canvas.drawLine(screenWidth - linePadding, viewTop, screenWidth - linePadding,
                                viewTop + lineHeight, linePaint);
                        canvas.drawText(s, screenWidth - linePadding - textPaint.measureText(s) / 2,
                                viewTop + textHeight, textPaint);
                    }else {
                        canvas.drawLine(linePadding + lineLength / 6 * i, viewTop,
                                linePadding + lineLength / 6 * i, viewTop + lineHeight, linePaint);
                        canvas.drawText(s, linePadding + lineLength / 6 * i - textPaint.measureText(s) / 2,
                                viewTop + textHeight, textPaint);
                    }
                }
            }
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Height is the exact size when given; otherwise it is the smaller of mMinHeight and the
        // offered size, e.g. AT_MOST 200 with mMinHeight 60 gives 60.
        setMeasuredDimension(sizeWidth, modeHeight == MeasureSpec.EXACTLY ? sizeHeight : Math.min(mMinHeight,sizeHeight));
    }

    public void setRecordTime(int time) {
        // time is the total duration in seconds; invalidate schedules onDraw with the new tick
        // layout.
        recordTime = time;
        invalidate();
    }

}
