package com.vellefen.sporliolive

import androidx.appcompat.app.AlertDialog
import com.vellefen.sporliolive.game.GameState
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StreamingTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("sl", 0)
    private val ingest = ServerSocket(0, 5, InetAddress.getLoopbackAddress()).apply { soTimeout = 10_000 }

    private fun MainActivity.connect(port: Int = ingest.localPort) {
        publisher().connect("rtmp://127.0.0.1:$port/live2", "key") // CONNECTING shows at once
    }

    @Test fun startShowsPreviewWithScaledScoreboard() {
        prefs.edit().putFloat("sb_scale", 1.5f).commit()
        val main = launchMain().get()
        assertEquals("Idle · 540p", main.status())
        assertTrue(main.stream().isOnPreview && main.overlay().sameAs(rendered(GameState())))
        assertEquals(760 * 100f / 960 * 1.5f, main.stream().glInterface.filter!!.scaleXPercent, 0.01f)
    }

    @Test fun dropWhileLiveReconnectsAndBackAsksBeforeStopping() {
        val main = launchMain().get()
        main.connect()
        assertEquals("Connecting… · 540p", main.status())
        val peer = ingest.accept()
        waitUntil { main.status().matches(Regex("● LIVE · 0:0\\d · 540p · 2.0M")) }
        main.click("Settings")
        assertEquals("Settings are locked while live.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        peer.close()
        waitUntil { main.status().startsWith("Reconnecting… · 0:0") }
        ShadowLooper.idleMainLooper(5, SECONDS)
        ingest.accept()
        waitUntil { main.status().startsWith("● LIVE") }

        main.onBackPressedDispatcher.onBackPressed(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals("Idle · 540p", main.status())
        assertTrue(!main.stream().isStreaming)
    }

    @Test fun qualitySetWhileStreamingWaitsForTheNextConnect() {
        val main = launchMain().get()
        main.connect()
        ingest.accept()
        waitUntil { main.status().startsWith("● LIVE") }
        main.publisher().setVideoQuality(1280, 720, 2_500_000)
        assertEquals(760 * 100f / 960, main.stream().glInterface.filter!!.scaleXPercent, 0.01f)
        main.click("Stop streaming")
        main.connect()
        ingest.accept()
        waitUntil { main.status().endsWith("M") }
        assertTrue(main.status().endsWith("540p · 2.5M"))
        assertEquals(760 * 100f / 1280, main.stream().glInterface.filter!!.scaleXPercent, 0.01f)
    }

    @Test fun errorOnceTheRetriesAreUsed() {
        val main = launchMain().get()
        val closed = ServerSocket(0).use { it.localPort }
        main.connect(closed)
        waitUntil { main.status().startsWith("Reconnecting…") }
        waitUntil { ShadowLooper.idleMainLooper(5, SECONDS); main.status() == "Error · 540p" }
        assertEquals("Start streaming", main.view("Start streaming").text)
    }

    @Test fun ultraFallsBackTo720p() {
        prefs.edit().putString("quality", "ULTRA").commit()
        val main = launchMain().get()
        assertEquals(760 * 100f / 1280, main.stream().glInterface.filter!!.scaleXPercent, 0.01f)
        main.connect()
        ingest.accept()
        waitUntil { main.status().endsWith("1080p · 2.5M") }
    }
}
