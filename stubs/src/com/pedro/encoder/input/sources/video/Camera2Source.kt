// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.encoder.input.sources.video

import android.content.Context
import android.view.MotionEvent
import kotlin.math.hypot

/** The camera: which one faces the scene, and the pinch zoom. No frames are captured here. */
class Camera2Source(@Suppress("UNUSED_PARAMETER") context: Context) {
    var isFrontCamera = false; private set
    var zoom = 1f; private set
    private var lastSpacing = 0f

    fun switchCamera() { isFrontCamera = !isFrontCamera }

    /** Two-finger pinch: the zoom follows the change of the fingers' spacing, from 1x to 8x. */
    fun setZoom(event: MotionEvent) {
        if (event.pointerCount < 2) { lastSpacing = 0f; return }
        val spacing = hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1))
        if (lastSpacing > 0f && event.actionMasked == MotionEvent.ACTION_MOVE) {
            zoom = (zoom * spacing / lastSpacing).coerceIn(1f, 8f)
        }
        lastSpacing = spacing
    }
}
