/*
 * Callback receiving an item's adapter position and the clicked child view.
 */
package com.transsion.soundrecorder.base

import android.view.View

interface OnItemChildClickListener {

    fun onItemChildClick(position: Int, view: View)
}
