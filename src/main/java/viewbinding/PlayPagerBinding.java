/*
 * Binds the play_pager layout. The one-argument inflate delegates to the full inflate with no
 * parent, which inflates the layout and passes the tree to bind. bind resolves twelve child views
 * by ID in a fixed order, including a ViewPager2, an InkPageIndicator, a Toolbar, three Buttons
 * and two Guidelines, and stops at the first one missing. Only when all twelve resolve does it
 * call the private constructor, so every public field is non-null for the life of the binding.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.transsion.soundrecorder.play.InkPageIndicator;
import com.vellatro.soundrecorder.R;

public final class PlayPagerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so any view class with ID bottom_divider satisfies the lookup.
   */
  @NonNull
  public final View bottomDivider;

  @NonNull
  public final Button nextButton;

  /**
   * Filled from ID pager_play_button, unlike DetailPanelBinding, which uses play_button.
   */
  @NonNull
  public final Button playButton;

  @NonNull
  public final Button previousButton;

  /**
   * Found by ID pager, the last lookup, so it is reported as missing only when every earlier view
   * exists.
   */
  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ConstraintLayout leftContainer;

  @NonNull
  public final ConstraintLayout rightContainer;

  @NonNull
  public final InkPageIndicator pageIndicator;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final View topDivider;

  @NonNull
  public final Guideline startGuideline;

  @NonNull
  public final Guideline endGuideline;

  /**
   * The argument order differs from the field declaration order. bind passes the views in lookup
   * order, so a new view must be added at matching positions in both places.
   */
  private PlayPagerBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomDivider,
      @NonNull View topDivider, @NonNull ConstraintLayout leftContainer,
      @NonNull ConstraintLayout rightContainer, @NonNull Button nextButton,
      @NonNull Button playButton, @NonNull Button previousButton,
      @NonNull Guideline startGuideline, @NonNull Guideline endGuideline,
      @NonNull InkPageIndicator pageIndicator, @NonNull Toolbar toolbar,
      @NonNull ViewPager2 pager) {
    this.rootView = rootView;
    this.bottomDivider = bottomDivider;
    this.topDivider = topDivider;
    this.leftContainer = leftContainer;
    this.rightContainer = rightContainer;
    this.nextButton = nextButton;
    this.playButton = playButton;
    this.previousButton = previousButton;
    this.startGuideline = startGuideline;
    this.endGuideline = endGuideline;
    this.pageIndicator = pageIndicator;
    this.toolbar = toolbar;
    this.pager = pager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayPagerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the inflated root gets no layout params from a parent and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayPagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so addView below does the attaching, and attachToParent true requires
    // a non-null parent.
    View root = inflater.inflate(R.layout.play_pager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayPagerBinding bind(@NonNull View rootView) {
    // Updated before each lookup so that, after a break, it names the view that was not found. For
    // example, if only toolbar is missing, ten lookups succeed and the message names toolbar.
    int id;
    missingId: {
      id = R.id.bottom_divider;
      View bottomDivider = ViewBindings.findChildViewById(rootView, id);
      if (bottomDivider == null) {
        break missingId;
      }

      id = R.id.top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      id = R.id.left_container;
      ConstraintLayout leftContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftContainer == null) {
        break missingId;
      }

      id = R.id.right_container;
      ConstraintLayout rightContainer = ViewBindings.findChildViewById(rootView, id);
      if (rightContainer == null) {
        break missingId;
      }

      id = R.id.next_button;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.pager_play_button;
      Button playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.previous_button;
      Button previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.start_guideline;
      Guideline startGuideline = ViewBindings.findChildViewById(rootView, id);
      if (startGuideline == null) {
        break missingId;
      }

      id = R.id.end_guideline;
      Guideline endGuideline = ViewBindings.findChildViewById(rootView, id);
      if (endGuideline == null) {
        break missingId;
      }

      id = R.id.page_indicator;
      InkPageIndicator pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.pager;
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, and a root of another type throws ClassCastException
      // instead of the missing-view error.
      return new PlayPagerBinding((ConstraintLayout) rootView, bottomDivider, topDivider,
          leftContainer, rightContainer, nextButton, playButton, previousButton, startGuideline,
          endGuideline, pageIndicator, toolbar, pager);
    }
    // Reached only through break, never after a successful return.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
