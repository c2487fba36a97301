// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.library.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.PixelFormat
import android.media.ImageReader
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender

/**
 * The preview. Its surface is created when the view is attached to a window and resized with the
 * view, as a phone's SurfaceView reports it; while a preview runs it draws a dark camera frame
 * with the overlay filter on top.
 */
class OpenGlView(context: Context) : View(context) {
    private val callbacks = mutableListOf<SurfaceHolder.Callback>()
    private var frames: ImageReader? = null
    private val previewSurface: Surface? get() = frames?.surface
    var filter: ImageObjectFilterRender? = null
        set(value) { field = value; postInvalidate() }

    val holder: SurfaceHolder = object : SurfaceHolder {
        override fun addCallback(callback: SurfaceHolder.Callback) { callbacks += callback }
        override fun removeCallback(callback: SurfaceHolder.Callback) { callbacks -= callback }
        override fun isCreating() = false
        @Deprecated("SurfaceHolder API") override fun setType(type: Int) = Unit
        override fun setFixedSize(width: Int, height: Int) = Unit
        override fun setSizeFromLayout() = Unit
        override fun setFormat(format: Int) = Unit
        override fun setKeepScreenOn(screenOn: Boolean) { keepScreenOn = screenOn }
        override fun lockCanvas(): Canvas? = null
        override fun lockCanvas(dirty: Rect?): Canvas? = null
        override fun unlockCanvasAndPost(canvas: Canvas) = Unit
        override fun getSurfaceFrame() = Rect(0, 0, width, height)
        override fun getSurface(): Surface? = previewSurface
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frames = ImageReader.newInstance(maxOf(width, 1), maxOf(height, 1), PixelFormat.RGBA_8888, 2)
        callbacks.toList().forEach { it.surfaceCreated(holder) }
        if (width > 0 && height > 0) callbacks.toList().forEach { it.surfaceChanged(holder, 0, width, height) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (previewSurface != null) callbacks.toList().forEach { it.surfaceChanged(holder, 0, w, h) }
    }

    override fun onDetachedFromWindow() {
        callbacks.toList().forEach { it.surfaceDestroyed(holder) }
        frames?.close()
        frames = null
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        val overlay = filter ?: return
        canvas.drawColor(Color.rgb(20, 24, 28))
        val image = overlay.image ?: return
        val w = width * overlay.scaleXPercent / 100f
        val h = height * overlay.scaleYPercent / 100f
        canvas.drawBitmap(image, null, RectF((width - w) / 2f, 0f, (width + w) / 2f, h), null)
    }
}
