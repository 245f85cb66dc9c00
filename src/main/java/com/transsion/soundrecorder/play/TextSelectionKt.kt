package com.transsion.soundrecorder.play

import android.widget.TextView

/**
 * 先禁用 TextView 的文本选择功能，再通过 post 重新启用
 */
fun TextView.fixTextSelection() {
    // The disable has effect right away, while the enable waits for the next message-loop pass
    // after the current layout work.
    setTextIsSelectable(false)
    post { setTextIsSelectable(true) }
}
