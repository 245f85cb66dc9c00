/*
 * Binds the detail_panel layout to typed fields. inflate creates the tree, and bind resolves nine
 * child views by ID one after another, returning an instance only when all are found. On the first
 * missing view, bind throws a NullPointerException whose message carries that ID's resource name,
 * so no partially filled binding is built. The fields are final and are set once in the private
 * constructor.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.view.AlphaButton;
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView;
import com.transsion.soundrecorder.view.FixedRecyclerView;
import com.transsion.widgetslib.view.LoadingView;

public final class DetailPanelBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayoutCompat controlsLayout;

  @NonNull
  public final Guideline guideline;

  @NonNull
  public final FixedRecyclerView itemList;

  @NonNull
  public final LoadingView loadingView;

  @NonNull
  public final AlphaButton playButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final AudioFrameView waveformView;

  @NonNull
  public final TextView elapsedText;

  /**
   * Filled from the view with ID date_text, not from an ID matching this field's name.
   */
  @NonNull
  public final TextView durationText;

  /**
   * Private so that instances come only from bind, which has checked every argument for null.
   */
  private DetailPanelBinding(@NonNull ConstraintLayout rootView,
      @NonNull AlphaButton playButton, @NonNull Guideline guideline,
      @NonNull AudioFrameView waveformView, @NonNull LinearLayoutCompat controlsLayout,
      @NonNull LoadingView loadingView, @NonNull FixedRecyclerView itemList,
      @NonNull TextView statusText, @NonNull TextView elapsedText,
      @NonNull TextView durationText) {
    this.rootView = rootView;
    this.playButton = playButton;
    this.guideline = guideline;
    this.waveformView = waveformView;
    this.controlsLayout = controlsLayout;
    this.loadingView = loadingView;
    this.itemList = itemList;
    this.statusText = statusText;
    this.elapsedText = elapsedText;
    this.durationText = durationText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailPanelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent only supplies layout params. When
    // attachToParent is true the view is added below, and parent must not be null.
    View root = inflater.inflate(R.layout.detail_panel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailPanelBinding bind(@NonNull View rootView) {
    // Holds the ID of the lookup in progress so the error path after the block can name it.
    int id;
    missingId: {
      // The order of lookups decides which ID is reported when several are missing: play_button is
      // checked first and date_text last.
      id = R.id.play_button;
      AlphaButton playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.waveform_view;
      AudioFrameView waveformView = ViewBindings.findChildViewById(rootView, id);
      if (waveformView == null) {
        break missingId;
      }

      id = R.id.controls_layout;
      LinearLayoutCompat controlsLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlsLayout == null) {
        break missingId;
      }

      id = R.id.loading_view;
      LoadingView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.item_list;
      FixedRecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.status_text;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.elapsed_text;
      TextView elapsedText = ViewBindings.findChildViewById(rootView, id);
      if (elapsedText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView durationText = ViewBindings.findChildViewById(rootView, id);
      if (durationText == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, so binding a view of another type throws
      // ClassCastException rather than the missing-view error.
      return new DetailPanelBinding((ConstraintLayout) rootView, playButton, guideline,
          waveformView, controlsLayout, loadingView, itemList, statusText, elapsedText,
          durationText);
    }
    // Reached only through break. getResourceName turns the numeric ID into a readable
    // package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
