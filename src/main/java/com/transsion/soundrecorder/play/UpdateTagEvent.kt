/*
 * Event holding an add-or-remove flag, an index, an update count and a tag list.
 */
package com.transsion.soundrecorder.play

data class UpdateTagEvent(val isAdd : Boolean, val index : Int, val updateCount : Int, val tags : MutableList<Int>)
