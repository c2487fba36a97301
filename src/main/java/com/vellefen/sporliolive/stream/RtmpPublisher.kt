package com.vellefen.sporliolive.stream

import android.graphics.Bitmap
import android.view.View

/**
 * An RTMP streaming engine. Status and bitrate updates are reported via [Listener].
 */
interface RtmpPublisher {
    /**
     * onStatus is the single abstract method, so a lambda can serve as a listener. onBitrate
     * defaults to a no-op and may be left out.
     */
    fun interface Listener {
        fun onStatus(status: Status)
        fun onBitrate(bitrateBps: Long) {}
    }

    enum class Status { IDLE, CONNECTING, LIVE, RECONNECTING, ERROR }

    fun setListener(listener: Listener)
    fun createPreviewView(): View
    fun startPreview(): Boolean
    fun setVideoQuality(width: Int, height: Int, bitRate: Int)
    fun setMicMuted(muted: Boolean)
    fun switchCamera()
    fun connect(rtmpUrl: String, streamKey: String)
    /** Intentionally stop streaming. */
    fun stop()
    /** Replace the scoreboard overlay drawn into the outgoing video. */
    fun setScoreboardBitmap(bitmap: Bitmap)
    /** Grow/shrink the scoreboard overlay relative to its baseline (1.0 = as drawn). */
    fun setScoreboardScale(factor: Float) {}
    fun dispose()
}
