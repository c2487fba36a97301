package com.vellefen.sporliolive.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable

/** Builds the dp/drawable atoms of the design system. */
class ThemeHelper(private val ctx: Context) {

    /**
     * Converting to Int truncates toward zero. At density 2.625, 1dp gives 2px and 16dp gives
     * 42px.
     */
    fun dp(v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()
    /**
     * This version is not rounded, for corner radii, where fractional pixels are kept.
     */
    fun dpf(v: Int): Float = v * ctx.resources.displayMetrics.density

    /** Card surface: card bg + 1dp border + 16dp radius. */
    fun cardBg(): GradientDrawable = GradientDrawable().apply {
        setColor(LiveTheme.Color.card())
        setStroke(dp(1), LiveTheme.Color.border())
        cornerRadius = dpf(LiveTheme.Radius.CARD)
    }

    /** Input/button surface: cardElevated + 1dp border + given radius. */
    fun inputBg(radius: Int = LiveTheme.Radius.INPUT): GradientDrawable = GradientDrawable().apply {
        setColor(LiveTheme.Color.cardElevated())
        setStroke(dp(1), LiveTheme.Color.border())
        cornerRadius = dpf(radius)
    }

    /** Filled circle; a 1dp stroke is added only when it differs from the fill. */
    fun circleBg(fill: Int, stroke: Int): GradientDrawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(fill)
        if (stroke != fill) setStroke(dp(1), stroke)
    }

    /** Solid-orange primary CTA surface. */
    fun primaryBtnBg(radius: Int = LiveTheme.Radius.BUTTON): GradientDrawable = GradientDrawable().apply {
        setColor(LiveTheme.Color.orange())
        cornerRadius = dpf(radius)
    }
}
