/*
 * Extends the platform seek bar to draw its own track image, a cursor bitmap that follows
 * progress, and small red tags at stored fractional positions. The styled constructor loads the
 * cursor drawable, converts sizes from dp and sets paddings; the single-argument constructor skips
 * all of that. onDraw computes the cursor x from progress over max within the progress drawable's
 * bounds and stores those bounds for getRectSeekWidth. Marks live in a list changed by addMark and
 * removeMark and appear on the next invalidate, for example from updateTag.
 */
package com.vellatro.soundrecorder.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.transsion.soundrecorder.R;

import java.util.ArrayList;

import app.util.RecorderUtils;
import app.ui.ScreenUtils;

public class CustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private float cursorPaddingTop = 10;
    private int tagWidth = 3;
    private int tagHeight = 8;
    private int tagColor = Color.RED;
    private int thumbBitmapY;
    private Paint tagPaint,cursorImagePaint,seekbarThumbPaint;
    private int linePadding;
    private int cursorImage;
    private Rect mBarRect = new Rect();
    private ArrayList<Mark> mMarks = new ArrayList<>();
    private Bitmap seekbarThumbBitmap,cursorBitmap;
    private int imageWidth,imageHeight;
    private Rect rectSeek;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.CustomSeekBar);
        // Attribute 0 picks the cursor drawable; it must be read before init, which turns it into
        // a bitmap.
        cursorImage = ta.getResourceId(0, R.drawable.ic_seekbar_thumb);
        init(context);
        // Padding is set after init because the horizontal padding uses the linePadding that init
        // computes.
        setPadding(linePadding, RecorderUtils.dpToPx(context, 100), linePadding, RecorderUtils.dpToPx(context, 20));
    }

    /**
     * Renders the seekbar_thumb drawable once into a bitmap of its intrinsic size and caches it,
     * so later calls return the same bitmap.
     */
    private Bitmap getBitmap(Context context) {
        if(seekbarThumbBitmap == null) {
            Drawable drawable = context.getDrawable(R.drawable.seekbar_thumb);
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth() , drawable.getIntrinsicHeight() ,Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds span the window width while the bitmap keeps the intrinsic width, so
            // drawing past that width is clipped.
            drawable.setBounds(0, 0, ScreenUtils.getWindowBounds().width(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            seekbarThumbBitmap = bitmap;
        }
        return seekbarThumbBitmap;
    }

    private void getImgWH(){
        imageWidth = cursorBitmap.getWidth();
        imageHeight = cursorBitmap.getHeight();
    }

    private void init(Context context) {
        cursorBitmap = RecorderUtils.getVectorBitmap(context,cursorImage);
        seekbarThumbBitmap = getBitmap(context);
        cursorImagePaint = new Paint();
        tagPaint = new Paint();
        seekbarThumbPaint = new Paint();
        seekbarThumbPaint.setColor(0xffffff);
        seekbarThumbPaint.setStrokeWidth(RecorderUtils.dpToPx(context,16));
        // These values start in dp and are converted in place, so init must run only once or they
        // would be scaled twice.
        tagWidth = RecorderUtils.dpToPx(context, tagWidth);
        tagHeight = RecorderUtils.dpToPx(context, tagHeight);
        linePadding = RecorderUtils.dpToPx(context,20);
        thumbBitmapY = RecorderUtils.dpToPx(context,105);
        cursorPaddingTop = RecorderUtils.dpToPx(context,cursorPaddingTop);
        tagPaint.setColor(tagColor);
        getImgWH();
    }

    public void addMark(int index, float postion) {
        // ArrayList.add throws IndexOutOfBoundsException when index exceeds the current count; the
        // new mark shows only after the next invalidate.
        mMarks.add(index, new Mark(postion));
    }

    public void clearAllMarks() {
        if (mMarks.size() > 0) {
            mMarks.clear();
        }
    }

    public int getRectSeekWidth() {
        if (rectSeek==null){
            return -1;
        }
        return rectSeek.width();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        try {
            // The stored bounds let getRectSeekWidth answer, and it returns -1 until the first
            // draw.
            rectSeek = this.getProgressDrawable().getBounds();
            // computed in long to avoid int overflow of width * progress
            long thumbBitmapX = (long) rectSeek.width() * this.getProgress() / this.getMax();
            // Shifts right by linePadding and left by half the image width to center the cursor,
            // e.g. width 1000, progress 30, max 100 gives 300 plus linePadding minus half the
            // image width.
            float cursorBitmapX  =  thumbBitmapX + (linePadding - (int)Math.ceil(imageWidth)/2);
            canvas.drawBitmap(seekbarThumbBitmap, 0, thumbBitmapY, cursorImagePaint);
            canvas.drawLine(0,thumbBitmapY, cursorBitmapX + (int)Math.ceil(imageWidth)/2, thumbBitmapY,seekbarThumbPaint);
            canvas.drawBitmap(cursorBitmap, cursorBitmapX, cursorPaddingTop, cursorImagePaint);
            mBarRect.left = getPaddingLeft();
            mBarRect.right = getWidth() - getPaddingRight();

            // Each mark's left edge is the left padding plus its fraction of the padded width,
            // e.g. postion 0.25 on an 800px bar with 60px padding gives 260.
            float mMarkX = mBarRect.width();
            if (mMarks.size() > 0) {
                for (int i = 0; i < mMarks.size(); i++) {
                    tagPaint.setColor(tagColor);
                    float left = mBarRect.left + mMarks.get(i).postion
                            * mMarkX;
                    canvas.drawRect(left, thumbBitmapY, left
                            + tagWidth, thumbBitmapY + tagHeight, tagPaint);
                }
            }
        }catch (Exception e){
            // An exception, such as a max of 0 in the division above, is printed and the rest of
            // this frame is skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        invalidate();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Invalidating before the platform handling redraws the custom cursor on every touch
        // event.
        this.invalidate();
        return super.onTouchEvent(event);
    }

    public void removeMark(int index) {
        // Indices at or above the size are ignored; a negative index still reaches remove and
        // throws.
        if (null != mMarks && mMarks.size() > index) {
            mMarks.remove(index);
        }
    }

    public void setMyPadding(int left, int top, int right, int bottom) {
        setPadding(left, top, right, bottom);
    }

    public void updateTag() {
        // Only requests a redraw; onDraw paints the marks from the current list.
        this.invalidate();
    }

    /**
     * Only postion is used for drawing; the inherited rectangle coordinates stay at zero and
     * appear only in toString.
     */
    public class Mark extends RectF {
        public Mark(float postion) {
            super();
            this.postion = postion;
        }
        public float postion;

        @Override
        public String toString() {
            return "Mark [postion=" + postion + ", left=" + left + ", top="
                    + top + ", right=" + right + ", bottom=" + bottom + "]";
        }

    }

}
