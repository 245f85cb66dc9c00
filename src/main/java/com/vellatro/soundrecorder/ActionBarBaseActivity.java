package com.vellatro.soundrecorder;

import android.content.Context;
import android.os.Bundle;

/**
 * Base of the main screen: holds the screen itself as the context its helpers use.
 */
public class ActionBarBaseActivity extends CoreActivity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so helpers used during the base setup already see it.
        context = this;
        super.onCreate(savedInstanceState);
    }

    /** Overridden by screens that act on how they were launched (KeyguardActivity). */
    protected void handleLaunchAction() {
    }
}
