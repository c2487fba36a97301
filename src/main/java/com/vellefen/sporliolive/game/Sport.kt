package com.vellefen.sporliolive.game

import com.vellefen.sporliolive.R

/**
 * A sport: its name and period unit (string resources), the quick-score point values, whether
 * periods are sets won one by one, and the short period label drawn in the scoreboard.
 */
enum class Sport(
    val labelRes: Int,
    val unitRes: Int,
    val points: List<Int>,
    val isSet: Boolean,
    private val boardPrefix: String,
) {
    SOCCER(R.string.sport_soccer, R.string.unit_half, listOf(1), false, "H"),
    BASKETBALL(R.string.sport_basketball, R.string.unit_quarter, listOf(1, 2, 3), false, "Q"),
    VOLLEYBALL(R.string.sport_volleyball, R.string.unit_set, listOf(1), true, "S"),
    BADMINTON(R.string.sport_badminton, R.string.unit_game, listOf(1), true, "G"),
    BASEBALL(R.string.sport_baseball, R.string.unit_inning, listOf(1), false, "I");

    /** Short label for the scoreboard's centre box, such as "Q3". */
    fun boardPeriod(period: Int): String = "$boardPrefix$period"

    companion object {
        /** The sport saved under [name]; BASKETBALL for null or an unknown name. */
        fun fromName(name: String?): Sport = entries.firstOrNull { it.name == name } ?: BASKETBALL
    }
}
