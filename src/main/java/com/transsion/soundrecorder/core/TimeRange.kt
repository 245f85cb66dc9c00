package com.transsion.soundrecorder.core

class TimeRange(val start: Long, val end: Long) : Comparable<TimeRange> {

    override fun compareTo(other: TimeRange): Int {
        // Orders by start only; the Long difference is cut to Int, which can flip the sign for
        // gaps beyond the Int range.
        return (start - other.start).toInt()
    }

}
