/*
 * Top-level helpers that each build a fresh HiTranslator and call translate() at once, so the
 * network call runs on the calling thread.
 */
package com.fenrivio.translate

import android.content.Context

import androidx.annotation.Keep

import com.fenrivio.core.HaveFun

@Keep
fun translate(appKey: String, secret: String, applicationContext: Context, sourceLanguage: String?, targetLanguage: String, text: String): HiTranslator.TranslateResult {
     return HiTranslator(applicationContext, sourceLanguage, targetLanguage, arrayOf(text), false, appKey, secret).translate()
}

@Keep
fun HaveFun.translate(sourceLanguage: String?, targetLanguage: String, text: String): HiTranslator.TranslateResult {
     return HiTranslator(applicationContext, sourceLanguage, targetLanguage, arrayOf(text), false, key, secret).translate()
}

@Keep
fun HaveFun.multiTranslate(sourceLanguage: String?, targetLanguage: String, texts: Array<String>): HiTranslator.TranslateResult {
     return HiTranslator(applicationContext, sourceLanguage, targetLanguage, texts, true, key, secret).translate()
}
