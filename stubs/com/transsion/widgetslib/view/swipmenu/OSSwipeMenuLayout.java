// Replaces the OS UI library's swipe row (com.transsion.widgetslib.view.swipmenu.OSSwipeMenuLayout): its
// content child slides sideways to uncover the menu buttons that the menu creator puts in an ItemListLayout.
package com.transsion.widgetslib.view.swipmenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import swipemenu.ItemListLayout;
import swipemenu.SwipeMenuItem;

public class OSSwipeMenuLayout extends FrameLayout {
    public interface MenuCreator {
        void create(ItemListLayout leftMenu, ItemListLayout rightMenu);
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick(View view, int menuPosition, int index);
    }

    public interface OnDeleteListener {
        void onDeleted(int position);
    }

    /** The row whose menu is open; at most one at a time. */
    private static OSSwipeMenuLayout viewCache;

    private final int touchSlop;
    private LinearLayout menuView;
    private OnMenuItemClickListener menuItemClickListener;
    private boolean swipeEnable = true;
    private float downX, downY, downTranslation;
    private boolean dragging;

    public OSSwipeMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public static OSSwipeMenuLayout getViewCache() {
        return viewCache;
    }

    public static void closeAll() {
        if (viewCache != null) {
            viewCache.smoothCloseMenu();
        }
    }

    public void setSwipeEnable(boolean enable) {
        swipeEnable = enable;
        if (!enable) {
            closeMenu();
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Builds the buttons of the right-hand menu (the side rows are swiped towards) behind the content. */
    public void setMenuCreator(MenuCreator creator) {
        closeMenu();
        if (menuView != null) {
            removeView(menuView);
        }
        ItemListLayout left = new ItemListLayout(getContext(), false);
        ItemListLayout right = new ItemListLayout(getContext(), false);
        creator.create(left, right);
        menuView = new LinearLayout(getContext());
        int count = right.getItems().size();
        for (int i = 0; i < count; i++) {
            SwipeMenuItem item = right.getItems().get(i);
            ImageView button = new ImageView(getContext());
            button.setScaleType(ImageView.ScaleType.CENTER);
            if (item.getBackgroundRes() != 0) {
                button.setBackgroundResource(item.getBackgroundRes());
            }
            if (item.getIconRes() != 0) {
                button.setImageResource(item.getIconRes());
            }
            final int childIndex = i;
            button.setOnClickListener(v -> {
                if (menuItemClickListener != null) {
                    // index counts the buttons from the left as they are seen, so it mirrors in RTL
                    int index = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? count - 1 - childIndex : childIndex;
                    menuItemClickListener.onMenuItemClick(v, 1, index);
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT));
        }
        addView(menuView, 0, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        // closed, the menu shows nothing, not even through a content without background
        menuView.setVisibility(INVISIBLE);
    }

    private View getContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != menuView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int menuWidth() {
        return menuView == null ? 0 : menuView.getWidth();
    }

    /** Signed content offset that uncovers the whole menu. */
    private int openOffset() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? menuWidth() : -menuWidth();
    }

    public boolean isMenuOpen() {
        View content = getContent();
        return content != null && content.getTranslationX() != 0f;
    }

    public void closeMenu() {
        View content = getContent();
        if (content != null) {
            content.setTranslationX(0f);
        }
        if (menuView != null) {
            menuView.setVisibility(INVISIBLE);
        }
        if (viewCache == this) {
            viewCache = null;
        }
    }

    public void smoothCloseMenu() {
        animateTo(0);
    }

    public void smoothClose() {
        smoothCloseMenu();
    }

    private void smoothOpenMenu() {
        if (viewCache != null && viewCache != this) {
            viewCache.smoothCloseMenu();
        }
        viewCache = this;
        animateTo(openOffset());
    }

    private void animateTo(float target) {
        View content = getContent();
        if (content == null) {
            return;
        }
        if (target == 0 && viewCache == this) {
            viewCache = null;
        }
        if (target != 0) {
            menuView.setVisibility(VISIBLE);
        }
        content.animate().translationX(target).setDuration(200).withEndAction(() -> {
            if (target == 0 && menuView != null) {
                menuView.setVisibility(INVISIBLE);
            }
        }).start();
    }

    /** Folds the row away, then reports the adapter position it had. */
    public void startDeleteAnimation(RecyclerView.ViewHolder holder, OnDeleteListener listener) {
        final int position = holder.getBindingAdapterPosition();
        final int height = getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(height, 0).setDuration(250);
        animator.addUpdateListener(a -> {
            getLayoutParams().height = (int) a.getAnimatedValue();
            requestLayout();
        });
        animator.addListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                closeMenu();
                getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                requestLayout();
                listener.onDeleted(position);
            }
        });
        animator.start();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                View content = getContent();
                downTranslation = content == null ? 0 : content.getTranslationX();
                dragging = false;
                if (viewCache != null && viewCache != this) {
                    viewCache.smoothCloseMenu();
                }
                // a tap on the content of an open row only closes it
                if (isMenuOpen() && content != null && isOn(content, ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (swipeEnable && menuWidth() > 0 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    menuView.setVisibility(VISIBLE);
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private static boolean isOn(View v, MotionEvent ev) {
        float x = ev.getX() - v.getTranslationX();
        return x >= v.getLeft() && x < v.getRight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getContent();
        if (content == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float min = Math.min(0, openOffset());
                    float max = Math.max(0, openOffset());
                    content.setTranslationX(Math.max(min, Math.min(max, downTranslation + ev.getX() - downX)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && Math.abs(content.getTranslationX()) > menuWidth() / 2f) {
                    smoothOpenMenu();
                } else {
                    smoothCloseMenu();
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
