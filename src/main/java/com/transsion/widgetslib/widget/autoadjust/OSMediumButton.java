/*
 * Lays out two OSBigButton children from an inflated layout side by side, and stacks them
 * vertically when either text no longer fits on one line at full size. Each button's size-change
 * listener tests its text and records an overflow flag. refreshLayout then picks the orientation:
 * an overflow switches to vertical, and in vertical mode both texts fitting in the horizontal
 * share switches back. Orientation changes are posted to the view's queue rather than applied
 * inside the size callback. XML attributes set the texts, the enabled states and one of three
 * color styles.
 */
package com.transsion.widgetslib.widget.autoadjust;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.transsion.widgetslib.view.OSBigButton;

import resources.Colors;
import resources.Drawables;
import resources.Ids;
import resources.Layouts;
import resources.Styleables;

/**
 * 显示两个文字按钮,默认水平排列,
 * 当任一按钮文字单行放不下时改为上下排列
 */
public class OSMediumButton extends LinearLayout {
    private OSBigButton firstButton;
    private OSBigButton secondButton;
    /**
     * Set by the size callbacks and cleared when a vertical switch is scheduled; refreshLayout
     * reads them.
     */
    private boolean firstTextOverflow;
    private boolean secondTextOverflow;
    /**
     * Tracks the orientation actually applied, not one merely scheduled, because only the posted
     * setters change it.
     */
    private boolean verticalLayout;
    private View occupationView;
    private LinearLayout buttonContainer;

    public OSMediumButton(Context context) {
        this(context, null);
    }

    public OSMediumButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OSMediumButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Views are inflated before the attribute loop because each attribute writes into a button
        // found there.
        initViews();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleables.MediumButton);
        // Only attributes present in the XML are visited, so an absent one leaves the inflated
        // defaults in place.
        int attrsCount = typedArray.getIndexCount();
        for(int i = 0; i < attrsCount; i++) {
            int index = typedArray.getIndex(i);
            if (index == Styleables.MediumButton_first_text) {
                firstButton.setText(typedArray.getString(index));
            } else if (index == Styleables.MediumButton_second_text) {
                secondButton.setText(typedArray.getString(index));
            } else if (index == Styleables.MediumButton_style_mod) {
                // Values other than 1, 2 or 3, including the default 0, leave text color and
                // background unchanged.
                int modIndex = typedArray.getInt(index, 0);
                switch (modIndex) {
                    case 1:
                        //基础色
                        firstButton.setTextColor(
                                ContextCompat.c(context, Colors.os_platform_basic_color_selector));
                        firstButton.setBackgroundResource(Drawables.os_btn_big_gray);
                        secondButton.setTextColor(
                                ContextCompat.c(context, Colors.os_platform_basic_color_selector));
                        secondButton.setBackgroundResource(Drawables.os_btn_big_gray);
                        break;
                    case 2:
                        //红色
                        firstButton.setTextColor(
                                ContextCompat.c(context, Colors.os_platform_red_color_selector));
                        firstButton.setBackgroundResource(Drawables.os_btn_big_gray);
                        secondButton.setTextColor(
                                ContextCompat.c(context, Colors.os_platform_red_color_selector));
                        secondButton.setBackgroundResource(Drawables.os_btn_big_gray);
                        break;
                    case 3:
                        //白色带描边
                        firstButton.setTextColor(
                                ContextCompat.c(context, Colors.os_button_on_color_outline_selector));
                        firstButton.setBackgroundResource(Drawables.os_btn_big_outline_white);
                        secondButton.setTextColor(
                                ContextCompat.c(context, Colors.os_button_on_color_outline_selector));
                        secondButton.setBackgroundResource(Drawables.os_btn_big_outline_white);
                        break;
                    default:
                        break;
                }
            } else if (index == Styleables.MediumButton_first_enable) {
                firstButton.setEnabled(typedArray.getBoolean(index, true));
            } else if (index == Styleables.MediumButton_second_enable) {
                secondButton.setEnabled(typedArray.getBoolean(index, true));
            }
        }
        // Recycled after the loop; the TypedArray must not be read afterwards.
        typedArray.recycle();
    }

    private void initViews() {
        // Inflates into this view itself, so the buttons, the container and the spacer view are
        // found by id below.
        inflate(getContext(), Layouts.os_view_auto_adjust_double_botton_layout_base, this);
        setGravity(Gravity.CENTER);
        firstButton = findViewById(Ids.os_auto_aj_left_btn);
        secondButton =  findViewById(Ids.os_auto_aj_right_btn);
        buttonContainer = findViewById(Ids.os_auto_aj_linear_layout);
        occupationView = findViewById(Ids.os_auto_aj_occupation);

        //默认水平显示
        post(() -> setHorizontalLayout());

        // Each button is held to one text line, a single height and a single text size. It
        // therefore cannot shrink its text to fit, and text that is too long shows up as overflow
        // instead.
        firstButton.setMaxTextLine(1);
        secondButton.setMaxTextLine(1);
        firstButton.setMaxButtonHeightDp(firstButton.getMinButtonHeightDp());
        secondButton.setMaxButtonHeightDp(secondButton.getMinButtonHeightDp());
        firstButton.setMinTextSizeSp(firstButton.getMaxTextSizeSp());
        secondButton.setMinTextSizeSp(secondButton.getMaxTextSizeSp());
        // Each resize of a button re-tests its text and may change the orientation through
        // refreshLayout.
        firstButton.setOnSizeChangeListener((width, height) -> {
            updateFirstOverflow(width, height);
        });
        secondButton.setOnSizeChangeListener((width, height) -> {
            updateSecondOverflow(width, height);
        });
    }

    private void updateFirstOverflow(int width, int height) {
        // The test uses the maximum text size, the minimum letter spacing and a limit of one,
        // matching the single-line setup from initViews.
        firstTextOverflow = !firstButton.canFitText(
                firstButton.getText(), firstButton.getMaxTextSizeSp(),
                firstButton.getMinLetterSpacing(), 1);
        refreshLayout();
    }

    private void updateSecondOverflow(int width, int height) {
        secondTextOverflow = !secondButton.canFitText(
                secondButton.getText(), secondButton.getMaxTextSizeSp(),
                secondButton.getMinLetterSpacing(), 1);
        refreshLayout();
    }

    /**
     * Schedules at most one orientation change per call. It goes vertical when a flag is set and
     * the layout is horizontal. It goes back to horizontal when no flag is set, the layout is
     * vertical and both texts fit the horizontal share. Otherwise nothing happens.
     */
    public void refreshLayout() {
        if (firstTextOverflow || secondTextOverflow) {
            if (!verticalLayout) {
                //上下布局
                post(() -> setVerticalLayout());
                //上下布局后重置文字溢出状态判断
                firstTextOverflow = false;
                // verticalLayout stays false until the posted setter runs, so another overflow
                // report in that window posts a second switch to the same orientation.
                secondTextOverflow = false;
            }
        } else if (verticalLayout) {
            // The share subtracts this sum and the spacer width once more, then halves. With a
            // 600px first button, 20px side paddings and a 40px spacer, occupationWidth is 80, and
            // each text must fit in (600 - 80 - 40) / 2 = 240px.
            int occupationWidth = firstButton.getPaddingLeft() + firstButton.getPaddingRight()
                    + occupationView.getWidth();
            // 文字在水平排列的可用宽度内放得下时恢复水平布局
            if (firstButton.canFitTextInWidth(
                    firstButton.getText(), firstButton.getMaxTextSizeSp(),
                    firstButton.getMinLetterSpacing(), 1,
                    (firstButton.getWidth() - occupationWidth
                            - occupationView.getWidth()) / 2)
                    && secondButton.canFitTextInWidth(
                    secondButton.getText(), secondButton.getMaxTextSizeSp(),
                    secondButton.getMinLetterSpacing(), 1,
                    (firstButton.getWidth() - occupationWidth
                            - occupationView.getWidth()) / 2)) {
                // Both texts are tested against the same width, taken from the first button.
                post(() -> setHorizontalLayout());
            }
        }
    }

    //水平布局,也是默认布局
    public void setHorizontalLayout() {
        // Runs from posted runnables, including the one queued at creation; it leaves the overflow
        // flags to the next size callback.
        verticalLayout = false;
        buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
    }

    public OSBigButton getFirstButton() {
        return firstButton;
    }

    public OSBigButton getSecondButton() {
        return secondButton;
    }

    //上下布局
    public void setVerticalLayout() {
        // Runs only from the runnable posted by refreshLayout, so verticalLayout turns true one
        // message after the overflow was seen.
        verticalLayout = true;
        buttonContainer.setOrientation(LinearLayout.VERTICAL);
    }

}
