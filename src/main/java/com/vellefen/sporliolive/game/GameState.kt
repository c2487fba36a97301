/*
 * Tracks the two sides' scores, the period and set wins, and logs each scoring action as a
 * timestamped event that undo can reverse. addScore appends an event and raises one side's total,
 * and undoLast removes the newest event and subtracts its points. advanceSet zeroes both scores
 * and increments period. In set sports the period therefore doubles as the set number, and the
 * undo guard compares it with each event's period. The manual setters change values without
 * touching the event log.
 */
package com.vellefen.sporliolive.game

/**
 * Pure score state for the entire game. Undo is only allowed for the
 * current set.
 */
class GameState(
    var homeName: String = "HOME",
    var awayName: String = "AWAY",
    var sport: Sport = Sport.BASKETBALL
) {
    var homeScore = 0; private set
    var awayScore = 0; private set
    var period = 1; private set
    var homeSetsWon = 0; private set
    var awaySetsWon = 0; private set
    private val _events = mutableListOf<ScoreEvent>()
    /**
     * Exposes the backing mutable list through a read-only type rather than a copy, so a held
     * reference sees later additions and removals.
     */
    val events: List<ScoreEvent> get() = _events

    val isSetSport: Boolean get() = sport.isSet

    fun boardPeriod() = sport.boardPeriod(period)

    fun scoreboardLine() =
        "$homeName  $homeScore : $awayScore  $awayName    ${boardPeriod()}"

    fun addScore(side: String, points: Int) {
        // Any side string other than HOME counts for the away side.
        if (side == HOME) homeScore += points else awayScore += points
        _events += ScoreEvent(side, points, period, System.currentTimeMillis())
    }

    fun undoLast() {
        val last = _events.lastOrNull() ?: return
        // Older sets are immutable once closed.
        if (sport.isSet && last.period != period) return
        _events.removeAt(_events.lastIndex)
        // Subtracts exactly what was logged. For example, home at 10 with a last home event of 3
        // drops back to 7.
        if (last.side == HOME) homeScore -= last.points else awayScore -= last.points
    }

    fun nextPeriod() { period++ }

    fun advanceSet(winner: String?) {
        // A null or unrecognised winner closes the set without crediting either side.
        if (winner == HOME) homeSetsWon++ else if (winner == AWAY) awaySetsWon++
        homeScore = 0
        awayScore = 0
        period++
    }

    // Direct overrides for manual corrections; values are clamped.

    fun setScore(side: String, value: Int) {
        // No event is logged here, so a later undo subtracts the last logged points from the
        // overridden value.
        val v = value.coerceAtLeast(0)
        if (side == HOME) homeScore = v else awayScore = v
    }

    fun setSetsWon(side: String, value: Int) {
        val v = value.coerceAtLeast(0)
        if (side == HOME) homeSetsWon = v else awaySetsWon = v
    }

    /**
     * Periods start at 1, so zero or negative input becomes 1.
     */
    fun setPeriod(value: Int) { period = value.coerceAtLeast(1) }

    companion object {
        const val HOME = "home"
        const val AWAY = "away"
    }
}
