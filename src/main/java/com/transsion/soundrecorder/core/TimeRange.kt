/*
 * Pairs a start and an end; ranges with equal starts compare as equal.
 */
package com.transsion.soundrecorder.core

class TimeRange(val start: Long, val end: Long) : Comparable<TimeRange> {

    override fun compareTo(other: TimeRange): Int {
        // Orders by start only.
        return start.compareTo(other.start)
    }

}
