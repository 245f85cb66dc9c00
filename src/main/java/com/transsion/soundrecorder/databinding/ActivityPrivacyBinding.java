/*
 * View binding for activity_privacy. The inflate method builds the layout without a parent and
 * keeps both its root and the web_view_container frame.
 */
package com.transsion.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.transsion.soundrecorder.R;

/** Views of layout activity_privacy: the container the Privacy screen puts its WebView in. */
public final class ActivityPrivacyBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final FrameLayout webViewContainer;

    private ActivityPrivacyBinding(LinearLayout rootView, FrameLayout webViewContainer) {
        this.rootView = rootView;
        this.webViewContainer = webViewContainer;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityPrivacyBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the caller attaches the root, for example with setContentView. A
        // root that is not a LinearLayout fails the cast below.
        View root = inflater.inflate(R.layout.activity_privacy, null, false);
        return new ActivityPrivacyBinding((LinearLayout) root, root.findViewById(R.id.web_view_container));
    }
}
