/*
 * Registers an androidx.startup initializer with no dependencies; create does no work and returns
 * the initializer itself.
 */
package com.fenrivio.connect

import android.content.Context

import androidx.startup.Initializer

class HiLanguageServiceInitializer : Initializer<HiLanguageServiceInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> = ArrayList()

    override fun create(context: Context): HiLanguageServiceInitializer {
        return this
    }
}
