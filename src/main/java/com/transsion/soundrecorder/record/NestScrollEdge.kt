/*
 * Mutable pair of flags for whether a nested scroll reached its near and far edges.
 */
package com.transsion.soundrecorder.record

data class NestScrollEdge(
    var edgeReached: Boolean = false,
    var farEdgeReached: Boolean = false
) {
    fun setEdges(near: Boolean, far: Boolean) {
        edgeReached = near
        farEdgeReached = far
    }
}
