/*
 * View binding for the bottom sheet title layout: it inflates that layout, looks up the back
 * button, close button and title text by ID, and keeps them as final fields along with the root
 * LinearLayout. bind checks the three views in order and throws with the name of the first one
 * missing, so a binding only exists when all of them are found.
 */
package app.bottomsheet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.transsion.soundrecorder.R;

public final class BottomSheetTitleBinding implements ViewBinding {

    @NonNull
    public final ImageView imgBack;

    @NonNull
    public final ImageView imgClose;

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView tvTitle;

    private BottomSheetTitleBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgBack, @NonNull ImageView imgClose, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.imgBack = imgBack;
        this.imgClose = imgClose;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public static BottomSheetTitleBinding bind(@NonNull View view) {
        ImageView backView = (ImageView) view.findViewById(R.id.img_back);
        String missingId;
        if (backView != null) {
            ImageView closeView = (ImageView) view.findViewById(R.id.img_close);
            if (closeView != null) {
                TextView titleView = (TextView) view.findViewById(R.id.tv_title);
                if (titleView != null) {
                    // The cast assumes the bound view is the layout's LinearLayout root; any other
                    // view type throws ClassCastException.
                    return new BottomSheetTitleBinding((LinearLayout) view, backView, closeView, titleView);
                }
                missingId = "tvTitle";
            } else {
                missingId = "imgClose";
            }
        } else {
            missingId = "imgBack";
        }
        // Example: if img_back exists but img_close does not, the message ends in imgClose.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @NonNull
    public static BottomSheetTitleBinding inflate(@NonNull LayoutInflater layoutInflater) {
        return inflateAndAttach(layoutInflater, null, false);
    }

    @NonNull
    public static BottomSheetTitleBinding inflateAndAttach(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, boolean attachToParent) {
        // Inflated with attachToParent false so the parent still supplies layout params, then
        // added by hand below; attaching needs a non-null viewGroup.
        View root = layoutInflater.inflate(R.layout.os_bottom_sheet_title, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return this.rootView;
    }
}
