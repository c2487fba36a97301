package com.vellefen.sporliolive.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageAssetsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /** A w x h PNG: blue, with red bands of [band] px at the top and bottom. */
    private fun image(w: Int, h: Int, band: Int = 0): Uri {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply { drawColor(Color.RED); clipRect(0, band, w, h - band); drawColor(Color.BLUE) }
        val f = File(ctx.cacheDir, "img_${w}x$h.png")
        f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(f)
    }

    @Test fun logosAreKeptPerSlot() {
        assertNull(ImageAssets.loadLogo(ctx, "home"))
        assertTrue(ImageAssets.saveLogo(ctx, "home", image(600, 300)))
        assertEquals(300 to 150, ImageAssets.loadLogo(ctx, "home")!!.let { it.width to it.height })
        assertNull(ImageAssets.loadLogo(ctx, "away"))
        val notImage = File(ctx.cacheDir, "x.txt").apply { writeText("no image") }
        assertFalse(ImageAssets.saveLogo(ctx, "away", Uri.fromFile(notImage)))
        assertNull(ImageAssets.prepareThumbnailJpeg(ctx, Uri.fromFile(notImage)))
    }

    @Test fun thumbnailIsCentreCroppedTo720pAndKeptUntilCleared() {
        val jpeg = ImageAssets.prepareThumbnailJpeg(ctx, image(1600, 1200, band = 140))!!
        assertTrue(jpeg.size < 2_000_000)
        val thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(1280 to 720, thumb.width to thumb.height)
        // the 4:3 source loses 150 px at the top and bottom, so the red bands are cut away
        listOf(2, 360, 717).forEach { y -> assertTrue(Color.blue(thumb.getPixel(640, y)) > 200) }

        assertTrue(ImageAssets.saveThumbnailJpeg(ctx, jpeg))
        assertArrayEquals(jpeg, ImageAssets.loadThumbnailJpeg(ctx))
        ImageAssets.clearThumbnailJpeg(ctx)
        assertNull(ImageAssets.loadThumbnailJpeg(ctx))
    }
}
