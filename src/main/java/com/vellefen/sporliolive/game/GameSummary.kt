/*
 * Immutable record of a finished game: team names, scores, sets, period, end time, event count and
 * optional watch URL.
 */
package com.vellefen.sporliolive.game

data class GameSummary(
    val fileName: String,
    val homeName: String,
    val awayName: String,
    val homeScore: Int,
    val awayScore: Int,
    val sport: String,
    val homeSetsWon: Int,
    val awaySetsWon: Int,
    val period: Int,
    val endedAt: Long,
    val eventCount: Int,
    val watchUrl: String?,
    val liveDurationMs: Long = 0,
    val matchNumber: Int = 0,
)
