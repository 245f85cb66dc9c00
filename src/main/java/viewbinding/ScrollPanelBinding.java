/*
 * Binds the activity_setting layout, whose root is a LinearLayoutCompat, to five typed child
 * views, among them an OverBoundNestedScrollView and a RelativeLayout. inflate builds the tree and
 * delegates to bind, which resolves each view by ID and throws with the missing ID's name if any
 * lookup returns null.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.widgetslib.view.OverBoundNestedScrollView;
import com.vellatro.soundrecorder.R;

public final class ScrollPanelBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageView coverImage;

  @NonNull
  public final RelativeLayout infoLayout;

  @NonNull
  public final OverBoundNestedScrollView scrollView;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private ScrollPanelBinding(@NonNull LinearLayoutCompat rootView, @NonNull ImageView coverImage,
      @NonNull OverBoundNestedScrollView scrollView, @NonNull TextView titleText,
      @NonNull RelativeLayout infoLayout, @NonNull TextView subtitleText) {
    this.rootView = rootView;
    this.coverImage = coverImage;
    this.scrollView = scrollView;
    this.titleText = titleText;
    this.infoLayout = infoLayout;
    this.subtitleText = subtitleText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ScrollPanelBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScrollPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout resource is activity_setting. The parent only provides layout params here, and
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScrollPanelBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up so the error path after the labeled block reports the right
    // view. cover_image is checked first and subtitle_text last.
    int id;
    missingId: {
      id = R.id.cover_image;
      ImageView coverImage = ViewBindings.findChildViewById(rootView, id);
      if (coverImage == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      OverBoundNestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.info_layout;
      RelativeLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      // Cast to LinearLayoutCompat, matching getRoot, so a root of any other type throws
      // ClassCastException here.
      return new ScrollPanelBinding((LinearLayoutCompat) rootView, coverImage, scrollView,
          titleText, infoLayout, subtitleText);
    }
    // getResourceName yields the package:type/name form, so the message names the layout ID that
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
