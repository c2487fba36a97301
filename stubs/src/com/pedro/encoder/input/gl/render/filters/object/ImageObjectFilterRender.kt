// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap
import com.pedro.encoder.utils.gl.TranslateTo

/** An image overlay: the bitmap, its size in percent of the video and its position. */
class ImageObjectFilterRender {
    @Volatile var image: Bitmap? = null; private set
    var scaleXPercent = 100f; private set
    var scaleYPercent = 100f; private set
    var position: TranslateTo? = null; private set

    fun setImage(bitmap: Bitmap) { image = bitmap }

    fun setScale(widthPercent: Float, heightPercent: Float) {
        scaleXPercent = widthPercent
        scaleYPercent = heightPercent
    }

    fun setPosition(translateTo: TranslateTo) { position = translateTo }
}
