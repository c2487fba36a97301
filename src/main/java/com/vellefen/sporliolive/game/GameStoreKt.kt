@file:JvmName("GameStoreKt")

package com.vellefen.sporliolive.game

import java.util.Locale

/** "12:34" from elapsed millis. */
fun formatMatchClock(ms: Long): String {
    val totalSeconds = ms / 1000
    // Minutes are not wrapped into hours: 3,725,000 ms gives "62:05".
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps the digits ASCII.
    return "%d:%02d".format(Locale.US, minutes, seconds)
}

/** "#42" for a positive match number, otherwise null. */
fun matchNumberTag(matchNumber: Int): String? =
    if (matchNumber > 0) "#$matchNumber" else null
