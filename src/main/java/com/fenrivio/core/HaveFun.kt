/*
 * Keeps one process-wide instance holding an application context, key and secret; initialization
 * creates it once, and instance returns it or throws until initialization has run.
 */
package com.fenrivio.core

import android.content.Context

import androidx.annotation.Keep

@Keep
class HaveFun(

    val applicationContext: Context,
    val key: String,
    val secret: String,
) {

    companion object {

        @Volatile
        private var haveFun : HaveFun? = null

        @Keep
        @Synchronized
        fun initialization(
            applicationContext: Context,
            key: String,
            secret: String
        ) : HaveFun {
            val haveFunApp = haveFun
            // Later calls return the first instance and ignore their new arguments, and
            // @Synchronized keeps two first calls from both constructing one.
            return haveFunApp ?: HaveFun(
                applicationContext = applicationContext,
                key = key,
                secret = secret
            ).also { haveFun = it }
        }

        @Keep
        fun instance(): HaveFun {
            return haveFun ?: throw NullPointerException("haveFun is null.Please call the initialization function first.")
        }
    }
}
