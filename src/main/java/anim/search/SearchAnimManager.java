/*
 * Runs the animated transition of a screen into and out of a search mode through one shared
 * instance. init captures the search bar and the views that fade, and records the bar's top once;
 * setAnimViews supplies the view that slides, the hint and the anchor. Both must run before
 * enterSearch, which dereferences every one of these views, and exitSearch reuses the same
 * recorded bar top. Each transition builds several ValueAnimators plus the bar's own AnimatorSet,
 * starts them together and returns the running set; searching flips at the start of each call.
 */
package anim.search;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import com.vellatro.soundrecorder.RecorderApplication;
import com.transsion.widgetslib.widget.SearchBar;

import java.lang.ref.WeakReference;

import app.util.RecorderUtils;

public class SearchAnimManager {

    public static boolean enabled;

    /**
     * On exit the fade-in starts after FADE_IN_DELAY and lasts ENTER_DURATION minus it, so it ends
     * with the 400 ms slide: 67 + 333 = 400.
     */
    private static final Long ENTER_DURATION = 400L;
    private static final Long FADE_IN_DURATION = 300L;
    private static final Long FADE_OUT_DURATION = 117L;
    private static final Long FADE_IN_DELAY = 67L;

    @SuppressLint("StaticFieldLeak")
    private static SearchAnimManager instance;
    private SearchBar searchBar;
    private View[] fadeViews;
    private View listView;
    private View bottomView;
    private View contentView;
    private View translateView;
    private View hintView;
    private View anchorView;
    private int barTop;
    private boolean searching = false;
    private boolean animating;


    public boolean hasSearchBar() {
        return searchBar != null;
    }

    /**
     * Rounds to the nearest pixel: 9 dp at density 2.75 gives 24.75 + 0.5 = 25.25, truncated to
     * 25.
     */
    private static int dpToPx(float dp) {
        return (int) (dp * RecorderApplication.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public static SearchAnimManager getInstance() {
        if (instance == null) {
            instance = new SearchAnimManager();
        }
        return instance;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels.
     */
    private int getStatusBarHeight() {
        Resources res = RecorderApplication.getContext().getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(id);
    }

    /**
     * Entries of fadeViews may be null and are skipped, but listView and bottomView must be set.
     */
    private void updateFade(ValueAnimator va) {
        View[] views = fadeViews;
        float alpha = (float) va.getAnimatedValue();
        for (View v : views) {
            if (v != null) {
                v.setAlpha(alpha);
            }
        }
        listView.setAlpha(alpha);
        bottomView.setAlpha(alpha);
    }

    private void updateHintAlpha(ValueAnimator va) {
        float alpha = (float) va.getAnimatedValue();
        hintView.setAlpha(alpha);
    }

    /**
     * Content moves from -offset to 0 while translateView moves from 0 to offset, so the two stay
     * exactly offset apart throughout.
     */
    private void updateTranslation(int offset, ValueAnimator va) {
        float value = (float) va.getAnimatedValue();
        if (contentView != null) {
            contentView.setTranslationY(value - offset);
        }
        translateView.setTranslationY(value);
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isSearching() {
        return searching;
    }

    /**
     * Drops the shared instance so the next getInstance builds a fresh manager; on this object
     * only searching and searchBar are cleared, so hasSearchBar then returns false.
     */
    public void reset() {
        Log.d("SearchAnimManager", "reset");
        instance = null;
        searching = false;
        searchBar = null;
    }

    public void setAnimViews(View translate, View hint, View anchor) {
        // Each WeakReference is unwrapped at once, so the fields hold the views themselves.
        this.translateView = new WeakReference<>(translate).get();
        this.hintView = new WeakReference<>(hint).get();
        this.anchorView = new WeakReference<>(anchor).get();
    }

    public void init(SearchBar searchBar, View con, View list, View bottomView, View... views) {
        this.searchBar = new WeakReference<>(searchBar).get();
        this.contentView = new WeakReference<>(con).get();
        this.fadeViews = new WeakReference<>(views).get();
        this.listView = new WeakReference<>(list).get();
        this.bottomView = new WeakReference<>(bottomView).get();
        Rect abr = new Rect();
        // The bar must be laid out here: its top in global coordinates is read only once and
        // reused by both enterSearch and exitSearch.
        this.searchBar.getGlobalVisibleRect(abr);
        RecorderUtils.isThunderbackWindow2(this.searchBar.getContext()).booleanValue();
        barTop = abr.top;
    }

    public void hideBar() {
        if (searchBar != null) {
            searchBar.beforeHide();
            searchBar.setVisibility(View.INVISIBLE);
        }
    }

    public void showBar() {
        if (searchBar != null) {
            searchBar.beforeShow();
            searchBar.setVisibility(View.VISIBLE);
        }
    }

    public AnimatorSet enterSearch() {
        Log.d("SearchAnimManager", "enterSearch");
        searching = true;
        int barTop = this.barTop;
        Rect ar = new Rect();
        anchorView.getGlobalVisibleRect(ar);
        // Distance from the anchor up to the bar; for example a bar top of 200 and an anchor top
        // of 80 give 120.
        final int offset = barTop - ar.top;
        // translateView starts shifted by offset so it first sits level with the bar before the
        // slide.
        translateView.setTranslationY(offset);
        ValueAnimator animTop = ValueAnimator.ofFloat(0, offset);
        animTop.setInterpolator(new BezierInterpolator(0.25f, 0f, 0f, 1f));
        animTop.setDuration(ENTER_DURATION);
        // As value goes from 0 to offset, content rises by up to offset and translateView returns
        // to its own place; with offset 120 they end at -120 and 0.
        animTop.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (float) animator.getAnimatedValue();
                if (contentView != null) {
                    contentView.setTranslationY(-value);
                }
                translateView.setTranslationY(offset - value);
            }
        });
        // Fades the fade views, list and bottom view out in 117 ms while the hint, made visible at
        // alpha 0, fades in from 67 ms to 367 ms.
        ValueAnimator animAlpha = ValueAnimator.ofFloat(1, 0);
        animAlpha.setInterpolator(new BezierInterpolator(0.33f, 0f, 0.66f, 1f));
        animAlpha.setDuration(FADE_OUT_DURATION);
        animAlpha.addUpdateListener(animation -> updateFade(animation));
        hintView.setVisibility(View.VISIBLE);
        hintView.setAlpha(0);
        ValueAnimator animHint = ValueAnimator.ofFloat(0, 1);
        animHint.setStartDelay(FADE_IN_DELAY);
        animHint.setDuration(FADE_IN_DURATION);
        animHint.setInterpolator(new BezierInterpolator(0.33f, 0f, 0.66f, 1f));
        animHint.addUpdateListener(animation -> updateHintAlpha(animation));
        AnimatorSet barAnims = searchBar.createEnterAnimator();
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animTop, animAlpha, barAnims, animHint);
        // animating is true only between the set's start and end callbacks.
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.start();

        return animSet;
    }

    public AnimatorSet exitSearch() {
        Log.d("SearchAnimManager", "exitSearch");
        searching = false;
        // The bar is shown and the anchor hidden before any animator starts.
        showBar();
        if (anchorView != null) {
            anchorView.setVisibility(View.INVISIBLE);
        }
        ValueAnimator animAlpha = ValueAnimator.ofFloat(1, 0);
        animAlpha.setDuration(FADE_OUT_DURATION);
        animAlpha.setInterpolator(new BezierInterpolator(0.33f, 0f, 0.66f, 1f));
        animAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                hintView.setAlpha(value);
            }
        });
        ValueAnimator animFade = ValueAnimator.ofFloat(0, 1);
        animFade.setDuration(ENTER_DURATION - FADE_IN_DELAY);
        animFade.setStartDelay(FADE_IN_DELAY);
        animFade.setInterpolator(new BezierInterpolator(0.33f, 0f, 0.66f, 1f));
        animFade.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                View[] views = fadeViews;
                for (View v : views) {
                    if (v != null) {
                        v.setAlpha(value);
                    }
                }
                listView.setAlpha(value);
                bottomView.setAlpha(value);
            }
        });
        // The slide distance here is the bar top less the status bar height and 9 dp, not the
        // anchor distance used on enter; for example 200 - (72 + 27) = 101.
        int barTop = this.barTop - (getStatusBarHeight() + dpToPx(9));
        final int offset = barTop;
        ValueAnimator animTop = ValueAnimator.ofFloat(0, offset);
        animTop.setDuration(ENTER_DURATION);
        animTop.setInterpolator(new BezierInterpolator(0.25f, 0f, 0f, 1f));
        animTop.addUpdateListener(animation -> updateTranslation(offset, animation));
        AnimatorSet barAnims = searchBar.createExitAnimator();
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(animAlpha, animFade, animTop, barAnims);
        animSet.start();

        return animSet;
    }

    private SearchAnimManager() {

    }
}
