// Replaces the OS UI library's search bar (com.transsion.widgetslib.widget.SearchBar): a rounded bar
// holding a hint text (idle state, the whole bar is a button), the edit field and a clear icon.
package com.transsion.widgetslib.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellatro.soundrecorder.R;

public class SearchBar extends LinearLayout {
    private final TextView tipText;
    private final AutoCompleteTextView editText;
    private final ImageView clearIcon;
    private OnClickListener barClickListener;
    private boolean idle;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(pad * 2);
        bg.setColor(getResources().getColor(R.color.search_bar_bg, null));
        setBackground(bg);
        tipText = new TextView(context);
        tipText.setId(R.id.search_tip_text);
        tipText.setSingleLine();
        editText = new AutoCompleteTextView(context);
        editText.setSingleLine();
        editText.setBackground(null);
        clearIcon = new ImageView(context);
        clearIcon.setId(R.id.search_clear);
        clearIcon.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clearIcon.setVisibility(GONE);
        clearIcon.setOnClickListener(v -> editText.setText(""));
        addView(tipText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(editText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(clearIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setIsIDLE(false);
        super.setOnClickListener(v -> {
            if (idle && isEnabled() && barClickListener != null) {
                barClickListener.onClick(v);
            }
        });
    }

    public EditText getEditText() {
        return editText;
    }

    /** Idle: the bar only shows its hint and acts as one button; otherwise the edit field is shown. */
    public void setIsIDLE(boolean idle) {
        this.idle = idle;
        tipText.setVisibility(idle ? VISIBLE : GONE);
        editText.setVisibility(idle ? GONE : VISIBLE);
        if (idle) {
            clearIcon.setVisibility(GONE);
        }
    }

    public void setHint(String hint) {
        tipText.setText(hint);
        editText.setHint(hint);
    }

    public void setSearchBarClickListener(OnClickListener listener) {
        barClickListener = listener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        tipText.setEnabled(enabled);
        editText.setEnabled(enabled);
    }

    /** Restores a query text; with focus the cursor goes to the field. */
    public void Q(String text, boolean focus) {
        editText.setText(text == null ? "" : text);
        clearIcon.setVisibility(editText.length() > 0 ? VISIBLE : GONE);
        if (focus) {
            editText.requestFocus();
        }
    }

    public void beforeHide() {
        editText.clearFocus();
    }

    public void beforeShow() {
        tipText.setAlpha(1f);
        editText.setAlpha(1f);
    }

    /** The bar's own part of the enter transition: its hint fades out. */
    public AnimatorSet createEnterAnimator() {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(tipText, View.ALPHA, 1f, 0f).setDuration(300));
        return set;
    }

    public AnimatorSet createExitAnimator() {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(tipText, View.ALPHA, 0f, 1f).setDuration(300));
        return set;
    }
}
