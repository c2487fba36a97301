package com.vellefen.sporliolive

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test
    fun settingsFromMainReachMainOnReturn() {
        val c = launchMain()
        val main = c.get()
        assertEquals("Idle · 540p", main.status())
        main.click("Settings")
        val s = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        s.click("720p"); s.click("140%"); s.click("Unlisted")
        s.window.decorView.all().filterIsInstance<EditText>().single().setText("Cup final")
        c.pause().resume()
        idle()

        assertEquals("Idle · 720p", main.status())
        // The overlay's width in 1280-wide video pixels, over the board bitmap's width, is the scale.
        val overlay = main.preview().filter!!
        assertEquals(1.4f, overlay.scaleXPercent * 1280 / 100 / overlay.image!!.width, 0.01f)

        // The next broadcast takes the description and privacy; a blank title gives the default one.
        val api = startApi()
        main.connectYouTube()
        main.goLive(" ")
        waitUntil { api.broadcasts.isNotEmpty() }
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(listOf("Lions vs Bears · $today", "Cup final", "unlisted"),
            api.broadcasts.values.single().run { listOf(title, description, privacyStatus) })
        api.stop()
    }
}
