package com.vellefen.sporliolive

import android.content.ClipboardManager
import android.content.Intent
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.GameStore
import com.vellefen.sporliolive.game.Sport
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameSummaryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(fileName: String) = Robolectric.buildActivity(GameSummaryActivity::class.java,
        Intent(app, GameSummaryActivity::class.java).putExtra("fileName", fileName)).setup().get().also { idle() }

    @Test
    fun showsSavedGameCopiesLinkAndSharesResult() {
        val g = GameState("Lions", "Tigers").apply { addScore(GameState.HOME, 3); addScore(GameState.AWAY, 2); addScore(GameState.HOME, 1) }
        val url = "https://youtu.be/abc"
        val a = open(GameStore(app).save(g, 1000L, url, 754_000L).name)
        val t = a.texts()
        assertTrue(t.toString(), t.containsAll(listOf("Game over", "4 : 2", "3 events", "Lions  +3  · Quarter 1", "Tigers  +2  · Quarter 1", url)))
        assertTrue(t.toString(), "#1 · Basketball · 12:34" in t)
        a.click("Copy link")
        assertEquals(url, (app.getSystemService(ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
        a.click("Export as text")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Lions 4 : 2 Tigers" in text && url in text)
    }

    @Test
    fun setGameWithoutLinkShowsSetsWonAndNoVod() {
        val g = GameState(sport = Sport.VOLLEYBALL).apply { addScore(GameState.HOME, 1); advanceSet(GameState.HOME); addScore(GameState.AWAY, 1) }
        val t = open(GameStore(app).save(g, 2000L).name).texts()
        assertTrue(t.toString(), t.containsAll(listOf("0 : 1", "Set won  1 : 0", "AWAY  +1  · Set 2", "No watch link")))
        assertFalse("Copy link" in t)
    }

    @Test
    fun missingOrUnreadableFileClosesScreen() {
        assertTrue(open("game_404.json").isFinishing)
        File(app.filesDir, "games").apply { mkdirs() }.resolve("bad.json").writeText("{")
        assertTrue(open("bad.json").isFinishing)
    }
}
