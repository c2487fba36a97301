// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.library.util

/**
 * Picks the next video bitrate from each bitrate report: a fifth lower under congestion, else a
 * tenth higher, never above the max.
 */
class BitrateAdapter(private val listener: (Int) -> Unit) {
    private var maxBitrate = 0
    private var current = 0

    fun setMaxBitrate(bitrate: Int) { maxBitrate = bitrate }

    fun reset() { current = 0 }

    fun adaptBitrate(actualBitrate: Long, hasCongestion: Boolean) {
        if (current == 0) current = actualBitrate.toInt()
        val next = if (hasCongestion) (current * 0.8).toInt() else minOf(maxBitrate, (current * 1.1).toInt())
        if (next != current) { current = next; listener(next) }
    }
}
