/*
 * Stores each finished game as a JSON file in a games directory under app storage. It reads those
 * files back either as summaries for a list or as full details with events. Before writing, save
 * numbers the game one past the highest number that list finds, so each save parses every stored
 * file. Reading is lenient: parseSummary fills defaults for missing keys, list skips files that
 * fail to parse, and load returns null for a missing or malformed file.
 */
package com.vellefen.sporliolive.game

import android.content.Context
import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists finished games as one JSON file per game in
 * <app>/files/games/.
 */
class GameStore(context: Context) {

    /**
     * The directory is created at construction if absent, so later reads and writes use it
     * directly.
     */
    private val dir = File(context.filesDir, "games").apply { mkdirs() }

    /**
     * @param liveDurationMs how long the game was live, recorded
     *   separately from [endedAtMillis].
     * @return the file written.
     */
    fun save(
        game: GameState,
        endedAtMillis: Long,
        watchUrl: String? = null,
        liveDurationMs: Long = 0
    ): File {
        // This runs before the new file exists, so the new game is not counted. With saved numbers
        // 1, 2 and 5, the new game gets 6.
        val matchNumber = nextMatchNumber()
        val json = JSONObject().apply {
            put("homeName", game.homeName)
            put("awayName", game.awayName)
            put("homeScore", game.homeScore)
            put("awayScore", game.awayScore)
            put("period", game.period)
            put("sport", game.sport.name)
            put("homeSetsWon", game.homeSetsWon)
            put("awaySetsWon", game.awaySetsWon)
            put("endedAt", endedAtMillis)
            // A null URL is stored as JSON null, which parseSummary reads back as null.
            put("watchUrl", watchUrl ?: JSONObject.NULL)
            put("liveDurationMs", liveDurationMs)
            put("matchNumber", matchNumber)
            put("events", JSONArray().apply {
                game.events.forEach {
                    put(JSONObject().apply {
                        put("side", it.side)
                        put("points", it.points)
                        put("period", it.period)
                        put("atMillis", it.atMillis)
                    })
                }
            })
        }
        // The name comes only from endedAtMillis, so two saves with the same end time write the
        // same file and the later one replaces it.
        return File(dir, "game_$endedAtMillis.json").apply { writeText(json.toString()) }
    }

    /** Newest first. */
    fun list(): List<GameSummary> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { parseSummary(it.name, JSONObject(it.readText())) }.getOrNull() }
            .sortedByDescending { it.endedAt }

    /** One game with its full score-event history. */
    fun load(fileName: String): GameDetail? = runCatching {
        val file = File(dir, fileName)
        // runCatching is inline, so this return exits load itself with null.
        if (!file.exists()) return null
        val obj = JSONObject(file.readText())
        // A missing events array gives a detail with no events rather than a failure.
        val events = obj.optJSONArray("events") ?: JSONArray()
        GameDetail(
            summary = parseSummary(fileName, obj),
            events = List(events.length()) { i ->
                val e = events.getJSONObject(i)
                // Unlike the summary fields, these use strict getters. A missing key throws, and
                // runCatching turns that into null for the whole load.
                ScoreEvent(
                    e.getString("side"), e.getInt("points"),
                    e.getInt("period"), e.getLong("atMillis")
                )
            }
        )
    }.getOrNull()

    /**
     * Returns false when the file is absent or cannot be removed.
     */
    fun delete(fileName: String): Boolean = File(dir, fileName).delete()

    /**
     * Counts .json files without parsing them, so files that list skips are still counted.
     */
    fun count(): Int = dir.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0

    /** Highest saved match number + 1. */
    private fun nextMatchNumber(): Int =
        (list().maxOfOrNull { it.matchNumber } ?: 0) + 1

    /**
     * Every key has a default, so only invalid JSON makes a file fail here. A file without
     * matchNumber gets 0, which matchNumberTag shows as no tag.
     */
    private fun parseSummary(fileName: String, obj: JSONObject) = GameSummary(
        fileName = fileName,
        homeName = obj.optString("homeName", "HOME"),
        awayName = obj.optString("awayName", "AWAY"),
        homeScore = obj.optInt("homeScore", 0),
        awayScore = obj.optInt("awayScore", 0),
        sport = obj.optString("sport", Sport.BASKETBALL.name),
        // Missing set counts default to zero.
        homeSetsWon = obj.optInt("homeSetsWon", 0),
        awaySetsWon = obj.optInt("awaySetsWon", 0),
        period = obj.optInt("period", 1),
        endedAt = obj.optLong("endedAt", 0),
        eventCount = obj.optJSONArray("events")?.length() ?: 0,
        watchUrl = if (obj.isNull("watchUrl")) null
            else obj.optString("watchUrl", "").ifBlank { null },
        liveDurationMs = obj.optLong("liveDurationMs", 0),
        matchNumber = obj.optInt("matchNumber", 0)
    )
}

/** "12:34" from elapsed millis. */
fun formatMatchClock(ms: Long): String {
    // Integer division drops partial seconds, and minutes are not capped. For example, 754999 ms
    // is 754 s, which gives 12 min 34 s, and 3600000 ms gives "60:00".
    val totalSeconds = ms / 1000
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return "%d:%02d".format(Locale.US, minutes, seconds)
}

/** "#42" for a positive match number, otherwise null. */
fun matchNumberTag(matchNumber: Int): String? =
    if (matchNumber > 0) "#$matchNumber" else null
