/*
 * Records points scored by one side, with period and timestamp.
 */
package com.vellefen.sporliolive.game

data class ScoreEvent(
    val side: String,
    val points: Int,
    val period: Int,
    val atMillis: Long,
)
