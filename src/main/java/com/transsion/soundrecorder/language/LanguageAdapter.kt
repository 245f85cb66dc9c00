/*
 * Clickable list adapter holding which language model shows as checked.
 */
package com.transsion.soundrecorder.language

import com.transsion.soundrecorder.base.ClickableRecyclerAdapter

class LanguageAdapter : ClickableRecyclerAdapter() {

    var selectedModel: LanguageModel? = null
}
