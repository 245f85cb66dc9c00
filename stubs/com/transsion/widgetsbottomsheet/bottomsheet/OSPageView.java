// Replaces the OS UI library's bottom-sheet page view: a page the sheet activity keeps on its page stack.
package com.transsion.widgetsbottomsheet.bottomsheet;

import android.content.Context;
import android.widget.FrameLayout;

public class OSPageView extends FrameLayout {
    public OSPageView(Context context) {
        super(context);
    }
}
