/*
 * Binds the toggle_row layout to an AlphaImageButton, an inner ConstraintLayout and two
 * CheckedTextViews. inflate inflates the layout and passes the root to bind, which looks each view
 * up by ID in order and throws with the first missing ID's name, so a binding exists only when all
 * four views do.
 */
package viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vellatro.soundrecorder.R;
import com.vellatro.soundrecorder.view.AlphaImageButton;

public final class ToggleRowBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contentLayout;

  @NonNull
  public final AlphaImageButton iconButton;

  @NonNull
  public final CheckedTextView optionOne;

  @NonNull
  public final CheckedTextView optionTwo;

  /**
   * Parameters come in lookup order, with icon_button first, which differs from the field order.
   */
  private ToggleRowBinding(@NonNull ConstraintLayout rootView,
      @NonNull AlphaImageButton iconButton, @NonNull ConstraintLayout contentLayout,
      @NonNull CheckedTextView optionOne, @NonNull CheckedTextView optionTwo) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.iconButton = iconButton;
    this.optionOne = optionOne;
    this.optionTwo = optionTwo;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToggleRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params during inflation and attaching happens next, so
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.toggle_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToggleRowBinding bind(@NonNull View rootView) {
    // Holds the current lookup's ID for the error message. For example, if option_two alone is
    // missing, three lookups succeed and option_two is named.
    int id;
    missingId: {
      id = R.id.icon_button;
      AlphaImageButton iconButton = ViewBindings.findChildViewById(rootView, id);
      if (iconButton == null) {
        break missingId;
      }

      id = R.id.content_layout;
      ConstraintLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.option_one;
      CheckedTextView optionOne = ViewBindings.findChildViewById(rootView, id);
      if (optionOne == null) {
        break missingId;
      }

      id = R.id.option_two;
      CheckedTextView optionTwo = ViewBindings.findChildViewById(rootView, id);
      if (optionTwo == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout, and a root of another type throws ClassCastException
      // here.
      return new ToggleRowBinding((ConstraintLayout) rootView, iconButton, contentLayout, optionOne,
          optionTwo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
