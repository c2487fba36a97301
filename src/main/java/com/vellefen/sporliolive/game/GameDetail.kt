/*
 * Pairs a saved game's summary with its full, ordered list of score events.
 */
package com.vellefen.sporliolive.game

data class GameDetail(
    val summary: GameSummary,
    val events: List<ScoreEvent>
)
