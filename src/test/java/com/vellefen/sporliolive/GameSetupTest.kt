package com.vellefen.sporliolive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.EditText
import com.vellefen.sporliolive.media.ImageAssets
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameSetupTest {
    private val app = RuntimeEnvironment.getApplication()

    // No YouTube here: creating the broadcast fails on a closed local port.
    @Before fun noYouTube() { System.setProperty("youtube.api.root", "http://127.0.0.1:9") }
    @After fun tearDown() { System.clearProperty("youtube.api.root") }

    /** Taps [button] and answers the image picker it opens with a PNG made for the run. */
    private fun pick(a: Activity, button: String) {
        a.click(button)
        val png = File(app.cacheDir, "pick.png").apply {
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val req = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, req.action)
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    @Test
    fun setupFromStartStreamingReturnsChoicesToMain() {
        // Signed in once before, on a network with internet.
        app.getSharedPreferences("gms_identity_standin", 0).edit().putString("token", "t").commit()
        val main = launchMain().get()
        main.online()
        main.click("Start streaming")
        val req = shadowOf(main).nextStartedActivityForResult
        val setup = Robolectric.buildActivity(GameSetupActivity::class.java, req.intent).setup().get()
        val (home, away, title) = setup.window.decorView.all().filterIsInstance<EditText>()
        assertEquals(listOf("HOME", "AWAY"), listOf(home.text.toString(), away.text.toString()))
        home.setText("Lions"); away.setText("Tigers"); title.setText("Cup final")
        setup.click("Soccer")
        pick(setup, "Logo")
        pick(setup, "Pick thumbnail")
        assertTrue("Saving thumbnail…" in setup.texts())
        // Confirming while the thumbnail is being saved waits.
        setup.click("Go live now")
        assertFalse(setup.isFinishing)
        assertEquals("Wait until the thumbnail is saved.", ShadowToast.getTextOfLatestToast())
        waitUntil { "Thumbnail selected" in setup.texts() }
        setup.click("Go live now")

        assertTrue(setup.isFinishing)
        val res = shadowOf(setup).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(setup).resultCode)
        assertEquals("Cup final", res.getStringExtra("title"))
        assertEquals("SOCCER", app.getSharedPreferences("sl", 0).getString("sport", null))
        assertNotNull(ImageAssets.loadLogo(app, "home"))
        assertNull(ImageAssets.loadLogo(app, "away"))
        assertNotNull(ImageAssets.loadThumbnailJpeg(app))

        shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, res)
        idle()
        // Soccer's buttons replace basketball's; the names come back in the next setup.
        assertTrue("Half +" in main.texts() && "H+3" !in main.texts())
        waitUntil { main.view("Start streaming").isEnabled }
        main.click("Start streaming")
        val next = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(listOf("Lions", "Tigers"), listOf(next.getStringExtra("homeName"), next.getStringExtra("awayName")))
    }
}
