package com.vellefen.sporliolive.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max

/**
 * 이미지들을 로컬에 보관한다.
 *
 * - 로고   : slot 별로 1장씩 PNG 보관
 * - 썸네일 : 파일 1개(`thumb_pending.jpg`)로 보관하며 저장할 때마다 덮어쓴다.
 *            [clearThumbnailJpeg] 로 지운다.
 */
object ImageAssets {

    private fun dir(context: Context): File =
        File(context.filesDir, "media").apply { mkdirs() }

    // ---------------- 로고 ----------------

    private fun logoFile(context: Context, slot: String) = File(dir(context), "logo_$slot.png")

    fun saveLogo(context: Context, slot: String, uri: Uri): Boolean = runCatching {
        // runCatching is inline, so this returns false from saveLogo itself.
        val bmp = decodeUri(context, uri, maxSize = 256) ?: return false
        FileOutputStream(logoFile(context, slot)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        true
    }.getOrDefault(false)

    fun loadLogo(context: Context, slot: String): Bitmap? {
        val f = logoFile(context, slot)
        if (!f.exists()) return null
        return runCatching { BitmapFactory.decodeFile(f.absolutePath) }.getOrNull()
    }

    // ---------------- 썸네일 ----------------

    /**
     * URI 이미지를 1280x720 으로 center-crop 한 뒤, 2,000,000 바이트 이하가 될 때까지
     * JPEG 품질을 90 에서 10씩 낮춰(최저 40) 인코딩한다. 실패 시 null.
     */
    fun prepareThumbnailJpeg(context: Context, uri: Uri): ByteArray? = runCatching {
        val bmp = decodeUri(context, uri, maxSize = 1280) ?: return null
        val cropped = centerCrop(bmp, 1280, 720)
        var quality = 90
        var bytes: ByteArray
        do {
            val out = ByteArrayOutputStream()
            cropped.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > 2_000_000 && quality >= 40)
        bytes
    }.getOrNull()

    private fun thumbFile(context: Context) = File(dir(context), "thumb_pending.jpg")

    /** JPEG 바이트를 그대로 파일로 보관한다. */
    fun saveThumbnailJpeg(context: Context, bytes: ByteArray): Boolean = runCatching {
        // This replaces any earlier pending thumbnail.
        thumbFile(context).writeBytes(bytes)
        true
    }.getOrDefault(false)

    /** 보관 중인 썸네일 JPEG 바이트를 읽는다. 없으면 null. */
    fun loadThumbnailJpeg(context: Context): ByteArray? {
        val f = thumbFile(context)
        if (!f.exists()) return null
        return runCatching { f.readBytes() }.getOrNull()
    }

    /** 임시 썸네일 파일 삭제. */
    fun clearThumbnailJpeg(context: Context) {
        runCatching { thumbFile(context).delete() }
    }

    // ---------------- 공용 디코딩/리사이즈 ----------------

    /** URI → 비트맵 (다운샘플 적용, OOM 방지) */
    private fun decodeUri(context: Context, uri: Uri, maxSize: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This pass reads bounds only and allocates no pixels. It consumes the stream, so the real
        // decode reopens the URI.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // If the URI cannot be opened or is not an image, the sizes stay non-positive and the
        // result is null.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null
        var sample = 1
        // Doubles the power-of-two sample while half the current size still reaches maxSize on
        // either side. Example: a 4000x3000 image with maxSize 1280 gets sample 2 and decodes to
        // about 2000x1500. When downsampling happens, the longer side stays at least maxSize.
        while (opts.outWidth / (sample * 2) >= maxSize || opts.outHeight / (sample * 2) >= maxSize) sample *= 2
        val real = BitmapFactory.Options().apply { inSampleSize = sample }
        return context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, real) }
    }

    /** 비율 유지 center-crop 으로 (w x h) 에 채움 */
    private fun centerCrop(src: Bitmap, w: Int, h: Int): Bitmap {
        // max picks the scale that covers both sides, so one axis is cropped and nothing is
        // letterboxed. Example: a 1280x960 source gives scale 1 and a 1280x720 window at y 120.
        // Smaller sources are upscaled.
        val scale = max(w.toFloat() / src.width, h.toFloat() / src.height)
        // coerceIn keeps the source window inside the bitmap despite float rounding and stops it
        // from reaching zero.
        val sw = (w / scale).toInt().coerceIn(1, src.width)
        val sh = (h / scale).toInt().coerceIn(1, src.height)
        val sx = (src.width - sw) / 2
        val sy = (src.height - sh) / 2
        val dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(dst).drawBitmap(
            src, Rect(sx, sy, sx + sw, sy + sh), RectF(0f, 0f, w.toFloat(), h.toFloat()), null
        )
        return dst
    }

}
