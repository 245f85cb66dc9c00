/*
 * Binds the selectable_text layout. inflate creates the view tree, and bind fills five fields by
 * ID: a FrameLayout, two TextViews and two SelectableTextViews. The lookups run in order and the
 * first missing one aborts with a NullPointerException naming its ID, so a returned binding always
 * has every field set.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.transsion.soundrecorder.view.SelectableTextView;
import com.vellatro.soundrecorder.R;

public final class SelectableTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final FrameLayout containerLayout;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final SelectableTextView nameText;

  @NonNull
  public final SelectableTextView summaryText;

  private SelectableTextBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull FrameLayout containerLayout, @NonNull SelectableTextView nameText,
      @NonNull TextView dateText, @NonNull TextView timeText,
      @NonNull SelectableTextView summaryText) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
    this.nameText = nameText;
    this.dateText = dateText;
    this.timeText = timeText;
    this.summaryText = summaryText;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static SelectableTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached, with the parent used only for layout params. addView attaches it, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.selectable_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelectableTextBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup so that after a break it still names the failed one. For
    // example, a missing time_text is reported even when summary_text is also absent, since
    // summary_text is then never searched.
    int id;
    missingId: {
      id = R.id.container_layout;
      FrameLayout containerLayout = ViewBindings.findChildViewById(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }

      id = R.id.name_text;
      SelectableTextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      // Uses the same ID name that DetailPanelBinding reads into durationText, but each binding
      // searches only under its own root.
      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.time_text;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.summary_text;
      SelectableTextView summaryText = ViewBindings.findChildViewById(rootView, id);
      if (summaryText == null) {
        break missingId;
      }

      // The root is cast to LinearLayoutCompat, and any other root type throws ClassCastException
      // here.
      return new SelectableTextBinding((LinearLayoutCompat) rootView, containerLayout, nameText,
          dateText, timeText, summaryText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
