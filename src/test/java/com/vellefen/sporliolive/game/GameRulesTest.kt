package com.vellefen.sporliolive.game

import com.vellefen.sporliolive.R
import com.vellefen.sporliolive.game.GameState.Companion.AWAY
import com.vellefen.sporliolive.game.GameState.Companion.HOME
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameRulesTest {

    @Test fun sportsScoreUnitsAndLabels() {
        assertEquals(listOf(1, 2, 3), Sport.BASKETBALL.points)
        assertEquals(listOf(listOf(1)), (Sport.entries - Sport.BASKETBALL).map { it.points }.distinct())
        assertEquals(listOf(R.string.unit_half, R.string.unit_quarter, R.string.unit_set, R.string.unit_game, R.string.unit_inning),
            Sport.entries.map { it.unitRes })
        assertEquals(listOf(Sport.VOLLEYBALL, Sport.BADMINTON), Sport.entries.filter { it.isSet })
        assertEquals("Q3", Sport.BASKETBALL.boardPeriod(3))
        assertEquals(Sport.VOLLEYBALL, Sport.fromName("VOLLEYBALL"))
        assertEquals(Sport.BASKETBALL, Sport.fromName(null))
        assertEquals(Sport.BASKETBALL, Sport.fromName("CRICKET"))
    }

    @Test fun undoStaysInsideTheCurrentSet() {
        val g = GameState(sport = Sport.VOLLEYBALL)
        g.addScore(HOME, 1)
        g.advanceSet(HOME)
        g.undoLast() // the event of set 1 is closed
        assertEquals(listOf(0, 0, 2, 1, 1), listOf(g.homeScore, g.awayScore, g.period, g.homeSetsWon, g.events.size))
        g.addScore(AWAY, 1)
        g.undoLast()
        assertEquals(0, g.awayScore)
        g.advanceSet(null)
        assertEquals(listOf(3, 1, 0), listOf(g.period, g.homeSetsWon, g.awaySetsWon))

        val b = GameState()
        b.addScore(HOME, 3)
        b.nextPeriod()
        b.undoLast() // periods of other sports stay open
        assertEquals(listOf(0, 2, 0), listOf(b.homeScore, b.period, b.events.size))
    }

    @Test fun overridesAreClamped() {
        val g = GameState()
        g.setScore(HOME, -4); g.setScore(AWAY, 12); g.setSetsWon(AWAY, -1); g.setPeriod(0)
        assertEquals(listOf(0, 12, 0, 1), listOf(g.homeScore, g.awayScore, g.awaySetsWon, g.period))
    }

    @Test fun storeSavesListsLoadsAndDeletes() {
        val store = GameStore(RuntimeEnvironment.getApplication())
        val g = GameState("Lions", "Bears", Sport.BADMINTON).apply { addScore(HOME, 1); addScore(AWAY, 1); advanceSet(AWAY) }
        val first = store.save(g, 1_000, "https://youtu.be/x", 65_000).name
        val second = store.save(GameState(), 2_000, " ").name
        File(RuntimeEnvironment.getApplication().filesDir, "games/game_3.json").writeText("{broken")

        assertEquals(listOf(second, first), store.list().map { it.fileName })
        assertEquals(listOf(2, 1), store.list().map { it.matchNumber })
        assertEquals(3, store.count())
        val d = store.load(first)!!
        assertEquals(listOf("Lions", "Bears", "BADMINTON", "https://youtu.be/x"), with(d.summary) { listOf(homeName, awayName, sport, watchUrl) })
        assertEquals(listOf(0, 1, 2, 65), with(d.summary) { listOf(homeSetsWon, awaySetsWon, period, (liveDurationMs / 1000).toInt()) })
        assertEquals(listOf(HOME to 1, AWAY to 1), d.events.map { it.side to it.period })
        assertNull(store.load(second)!!.summary.watchUrl)
        assertNull(store.load("game_3.json"))
        assertNull(store.load("game_404.json"))
        store.delete(second)
        assertEquals(2, store.load(store.save(GameState(), 4_000).name)!!.summary.matchNumber)
        assertEquals(listOf("game_4000.json", first), store.list().map { it.fileName })
    }
}
