/*
 * Holds the app's design tokens as constants: spacing, radii and sizes as whole dp, text sizes as
 * sp floats, letter-spacing fractions and colours as hex strings. The Color accessors turn some of
 * those strings into packed ARGB ints on each call, and ThemeHelper converts the dp values to
 * pixels.
 */
package com.vellefen.sporliolive.ui

import android.view.View

/**
 * Design tokens for the UI.
 * Colors by hex, spacing/type in dp and sp.
 */
object LiveTheme {

    // --- Dimensions (dp) ---
    object Dp {
        /**
         * These are unscaled dp; ThemeHelper.dp multiplies by display density and truncates, so 16
         * at density 2.75 becomes 44 px.
         */
        const val SCREEN_H = 16
        const val SCREEN_TOP = 20
        const val SCREEN_BOTTOM = 24
        const val CARD_PADDING = 18
        const val CARD_GAP = 12
        const val SECTION_GAP = 20
        const val ROW_GAP = 8
    }
    object Radius {
        const val CARD = 16
        const val BUTTON = 12
        const val INPUT = 12
        const val PILL = 10
        const val CHIP = 999
    }
    object Size {
        const val CTA_HEIGHT = 56      // primary CTA
        const val ACTION_HEIGHT = 52   // secondary outlined buttons
        const val ICON_BTN = 40        // 아이콘 버튼
        const val ICON_BTN_PRIMARY = 44
        const val ICON_SP = 18f
        const val ICON_SP_PRIMARY = 22f
    }
    // --- Type scales (sp) / tracking ---
    object Sp {
        const val TITLE = 20f
        const val SCREEN_TITLE = 18f
        const val SCORE_HERO = 46f
        const val CTA = 16f
        const val LABEL = 14f
        const val BUTTON = 13f
        const val BODY = 14f
        const val SUB = 12f
        const val SECTION = 12f
    }
    object Tracking {
        const val SECTION = 0.10f
        const val LABEL = 0.04f
    }

    // --- Colors (hex) ---
    object Color {
        const val BG = "#161B22"
        const val CARD = "#212833"
        const val CARD_ELEVATED = "#2A323E"
        const val BORDER = "#313B47"
        const val TEXT = "#FFFFFF"
        const val TEXT_MUTED = "#AEB8C4"
        const val TEXT_DIM = "#7C8896"
        const val ORANGE = "#FF6B35"
        /**
         * In the eight-digit form the first byte is alpha, and 0x33 is 51 of 255, which is about
         * 20%.
         */
        const val ORANGE_TINT = "#33FF6B35"   // ORANGE @ 20% alpha
        const val BLUE = "#0066FF"
        const val RED = "#E63946"
        const val GREEN_TEXT = "#86EFAC"
        const val NOTICE_GREEN_BORDER = "#244A32"
        const val NOTICE_GREEN_BG = "#13251A"
        // 안내 박스
        const val HINT_BG = "#1C222B"
        const val HINT_BORDER = "#2C3641"

        /**
         * Color.parseColor accepts #RRGGBB and #AARRGGBB, adding opaque alpha to the six-digit
         * form, and throws IllegalArgumentException on a malformed string; nothing is cached, so
         * each call parses again.
         */
        fun parse(hex: String): Int = android.graphics.Color.parseColor(hex)
        /**
         * Only some colours have accessors; RED, GREEN_TEXT, ORANGE_TINT and the notice and hint
         * colours must go through parse directly.
         */
        fun bg() = parse(BG)
        fun card() = parse(CARD)
        fun cardElevated() = parse(CARD_ELEVATED)
        fun border() = parse(BORDER)
        fun text() = parse(TEXT)
        fun muted() = parse(TEXT_MUTED)
        fun dim() = parse(TEXT_DIM)
        fun orange() = parse(ORANGE)
        fun blue() = parse(BLUE)
    }
}

/** Always returns 2, regardless of the view. */
fun View.spSize(): Int = 2
