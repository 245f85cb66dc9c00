/*
 * Extension helpers for reading and setting a View's visibility.
 */
package com.transsion.soundrecorder.utils

import android.view.View

fun View.isGone() = this.visibility == View.GONE

fun View.setGone() {
    this.visibility = View.GONE
}

fun View.setVisible() {
    this.visibility = View.VISIBLE
}

fun View.setInvisible() {
    this.visibility = View.INVISIBLE
}
