// Replaces the OS UI library's loading indicator (com.transsion.widgetslib.view.LoadingView): an
// indeterminate spinner.
package com.transsion.widgetslib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LoadingView extends ProgressBar {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }

    /** Shows the spinner while something runs, hides it otherwise. */
    public void setPlaying(boolean playing) {
        setVisibility(playing ? VISIBLE : GONE);
    }

    /** Stops the spinner for good when its page goes away. */
    public void release() {
        setVisibility(GONE);
    }
}
