package com.vellefen.sporliolive

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.GameStore
import com.vellefen.sporliolive.game.GameSummary
import com.vellefen.sporliolive.game.Sport
import com.vellefen.sporliolive.game.formatMatchClock
import com.vellefen.sporliolive.game.matchNumberTag
import com.vellefen.sporliolive.ui.Form
import com.vellefen.sporliolive.ui.LiveTheme
import com.vellefen.sporliolive.ui.ThemeHelper

/** The saved game after a stream: result, score-event timeline, watch link, and a text export. */
class GameSummaryActivity : AppCompatActivity() {

    private val th by lazy { ThemeHelper(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or unreadable file leaves nothing to show.
        val detail = intent.getStringExtra("fileName")?.let { GameStore(applicationContext).load(it) }
        if (detail == null) { finish(); return }
        val s = detail.summary
        val sport = Sport.fromName(s.sport)

        val f = Form(this)
        f.title(R.string.game_over_title)
        f.add(f.text(metaLine(s, sport), LiveTheme.Sp.SUB, LiveTheme.Color.muted()), 0)

        f.add(card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(f.text("${s.homeName}  vs  ${s.awayName}", LiveTheme.Sp.LABEL, LiveTheme.Color.muted()))
            addView(f.text(scoreLine(s), LiveTheme.Sp.SCORE_HERO, bold = true))
            if (sport.isSet) addView(f.text(setsLine(s, sport), color = LiveTheme.Color.orange()))
        }, LiveTheme.Dp.CARD_GAP)

        f.section(R.string.timeline_title)
        f.add(card().apply {
            addView(f.text(getString(R.string.events_count, detail.events.size), LiveTheme.Sp.SUB, LiveTheme.Color.dim()))
            detail.events.forEach { e ->
                val team = if (e.side == GameState.HOME) s.homeName else s.awayName
                addView(f.text("$team  +${e.points}  · ${getString(sport.unitRes)} ${e.period}")
                    .apply { setPadding(0, f.dp(LiveTheme.Dp.ROW_GAP), 0, 0) })
            }
        }, LiveTheme.Dp.CARD_GAP)

        f.section(R.string.label_vod)
        val url = s.watchUrl
        if (url == null) {
            f.add(f.text(getString(R.string.no_vod), color = LiveTheme.Color.muted()))
        } else {
            f.add(f.text(url, color = LiveTheme.Color.blue()).apply { setTextIsSelectable(true) })
            f.add(f.button(getString(R.string.copy_link)) { copyLink(url) })
        }
        f.add(f.button(getString(R.string.export_text), primary = true) { share(exportText(s, sport)) }, LiveTheme.Dp.SECTION_GAP)
        setContentView(f.root)
    }

    private fun scoreLine(s: GameSummary) = "${s.homeScore} : ${s.awayScore}"

    private fun setsLine(s: GameSummary, sport: Sport) =
        getString(R.string.label_won, getString(sport.unitRes)) + "  ${s.homeSetsWon} : ${s.awaySetsWon}"

    /** "#3 · Basketball · 12:34"; the tag is left out for games without a match number. */
    private fun metaLine(s: GameSummary, sport: Sport) =
        listOfNotNull(matchNumberTag(s.matchNumber), getString(sport.labelRes), formatMatchClock(s.liveDurationMs))
            .joinToString(" · ")

    private fun exportText(s: GameSummary, sport: Sport) = buildString {
        append(getString(R.string.game_over_title)).append('\n')
        append("${s.homeName} ${scoreLine(s)} ${s.awayName}\n")
        if (sport.isSet) append(setsLine(s, sport)).append('\n')
        append(metaLine(s, sport))
        s.watchUrl?.let { append('\n').append(getString(R.string.label_vod)).append(": ").append(it) }
    }

    private fun copyLink(url: String) {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.label_vod), url))
        Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show()
    }

    private fun share(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        startActivity(Intent.createChooser(send, getString(R.string.share_label)))
    }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = th.cardBg()
        val p = th.dp(LiveTheme.Dp.CARD_PADDING)
        setPadding(p, p, p, p)
    }
}
