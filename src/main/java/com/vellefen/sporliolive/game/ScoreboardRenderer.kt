/*
 * Draws a scoreboard overlay onto a new 760x150 bitmap on every call, with no state kept between
 * calls. The bitmap holds a translucent rounded board and an orange center box showing the period
 * label. Truncated team names and scores are centered in the gap between each logo slot and the
 * box. Optional logos are scaled into 96-pixel squares. Set sports get an extra sets line.
 */
package com.vellefen.sporliolive.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.min

object ScoreboardRenderer {

    /**
     * All layout coordinates below are absolute pixels that assume this 760x150 size, so changing
     * W or H needs them revised.
     */
    private const val W = 760
    private const val H = 150
    private val orange = Color.rgb(255, 107, 53)

    /** Renders the scoreboard overlay bitmap with names, scores, period and optional logos. */
    fun render(game: GameState, homeLogo: Bitmap? = null, awayLogo: Bitmap? = null): Bitmap {
        // ARGB_8888 keeps alpha, so the rounded corners stay transparent and the 215-alpha board
        // stays translucent.
        val bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val board = RectF(0f, 0f, W.toFloat(), H.toFloat())
        val boardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(215, 45, 52, 54) }
        canvas.drawRoundRect(board, 24f, 24f, boardPaint)

        // Center box holding the period label.
        val scoreBox = RectF(322f, 34f, 438f, 116f)
        val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = orange }
        canvas.drawRoundRect(scoreBox, 14f, 14f, boxPaint)

        val teamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 28f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 70f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }

        val logoSize = 96f
        homeLogo?.let { drawLogo(canvas, it, 18f, 27f) }
        // The away slot mirrors the home one: its right edge sits 18 pixels from W, so left = 760
        // - 18 - 96 = 646.
        awayLogo?.let { drawLogo(canvas, it, W - 18f - logoSize, 27f) }

        // Team names are cut to 8 characters and centered between logo and center box.
        val homeTextX = 18f + logoSize + (scoreBox.left - 18f - logoSize) / 2f
        val awayTextX = scoreBox.right + (W - 18f - logoSize - scoreBox.right) / 2f
        canvas.drawText(game.homeName.take(8), homeTextX, 58f, teamPaint)
        canvas.drawText(game.homeScore.toString(), homeTextX, 126f, numberPaint)
        canvas.drawText(game.awayName.take(8), awayTextX, 58f, teamPaint)
        canvas.drawText(game.awayScore.toString(), awayTextX, 126f, numberPaint)

        val periodPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 36f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        // A baseline of 81 places the label inside the box, which spans y 34 to 116.
        canvas.drawText(game.boardPeriod(), scoreBox.centerX(), 81f, periodPaint)

        // Set-based sports also show the sets score below the center box.
        if (game.isSetSport) {
            val setsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 26f
                textAlign = Paint.Align.CENTER
                isFakeBoldText = true
            }
            // A baseline of 136 puts the sets line below the box bottom at 116 and within the
            // 150-pixel height.
            canvas.drawText("${game.homeSetsWon} - ${game.awaySetsWon}", scoreBox.centerX(), 136f, setsPaint)
        }
        return bitmap
    }

    private fun drawLogo(canvas: Canvas, logo: Bitmap, left: Float, top: Float) {
        // This must match logoSize in render, or the logos will drift from their reserved slots.
        val targetSize = 96f
        // The smaller ratio fits the whole logo and keeps its aspect ratio. For example, a 200x100
        // logo gets min(0.48, 0.96) = 0.48, becomes 96x48 and is offset 24 pixels down. Small
        // logos are scaled up.
        val scale = min(targetSize / logo.width, targetSize / logo.height)
        val width = logo.width * scale
        val height = logo.height * scale
        val destination = RectF(
            left + (targetSize - width) / 2f,
            top + (targetSize - height) / 2f,
            left + (targetSize - width) / 2f + width,
            top + (targetSize - height) / 2f + height,
        )
        // A null source rectangle draws the whole logo, and FILTER_BITMAP_FLAG smooths it while
        // scaling.
        canvas.drawBitmap(logo, null, destination, Paint(Paint.FILTER_BITMAP_FLAG))
    }
}
