/*
 * View binding for out_record_activity. The inflate method creates the layout with no parent, and
 * the constructor looks up the timer text, the waveform view and the tag, record and stop buttons
 * under the root.
 */
package com.transsion.soundrecorder.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.transsion.soundrecorder.R;
import com.transsion.soundrecorder.secondarywidget.view.AudioFrameView;

/** Views of layout out_record_activity: the cover-screen recorder's timer, waveform and buttons. */
public final class OutRecordActivityBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView timeText;
    public final AudioFrameView recordFrameView;
    public final View btnAddTag;
    public final LottieAnimationView btnRecord;
    public final View btnStop;

    private OutRecordActivityBinding(LinearLayout rootView) {
        this.rootView = rootView;
        // Each lookup yields null if its id is missing from the layout, and nothing here checks
        // for that.
        timeText = rootView.findViewById(R.id.time_text);
        recordFrameView = rootView.findViewById(R.id.record_frame_view);
        btnAddTag = rootView.findViewById(R.id.btn_add_tag);
        btnRecord = rootView.findViewById(R.id.btn_record);
        btnStop = rootView.findViewById(R.id.btn_stop);
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static OutRecordActivityBinding inflate(LayoutInflater inflater) {
        // Throws ClassCastException if the layout root is not a LinearLayout. The caller must
        // attach the returned root itself.
        return new OutRecordActivityBinding((LinearLayout) inflater.inflate(R.layout.out_record_activity, null, false));
    }
}
