package com.vellefen.sporliolive

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.GameStore
import com.vellefen.sporliolive.game.GameSummary
import com.vellefen.sporliolive.game.Sport
import com.vellefen.sporliolive.game.formatMatchClock
import com.vellefen.sporliolive.game.matchNumberTag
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

        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(th.dp(LiveTheme.Dp.SCREEN_H), th.dp(LiveTheme.Dp.SCREEN_TOP),
                th.dp(LiveTheme.Dp.SCREEN_H), th.dp(LiveTheme.Dp.SCREEN_BOTTOM))
        }
        col.addView(label(getString(R.string.game_over_title), LiveTheme.Sp.TITLE, LiveTheme.Color.text(), true))
        col.addView(label(metaLine(s, sport), LiveTheme.Sp.SUB, LiveTheme.Color.muted()))

        col.addView(card().apply {
            gravity = Gravity.CENTER_HORIZONTAL
            addView(label("${s.homeName}  vs  ${s.awayName}", LiveTheme.Sp.LABEL, LiveTheme.Color.muted()))
            addView(label(scoreLine(s), LiveTheme.Sp.SCORE_HERO, LiveTheme.Color.text(), true))
            if (sport.isSet) addView(label(setsLine(s, sport), LiveTheme.Sp.BODY, LiveTheme.Color.orange()))
        })

        col.addView(section(getString(R.string.timeline_title)))
        col.addView(card().apply {
            addView(label(getString(R.string.events_count, detail.events.size), LiveTheme.Sp.SUB, LiveTheme.Color.dim()))
            detail.events.forEach { e ->
                val team = if (e.side == GameState.HOME) s.homeName else s.awayName
                addView(label("$team  +${e.points}  · ${getString(sport.unitRes)} ${e.period}",
                    LiveTheme.Sp.BODY, LiveTheme.Color.text()).apply { setPadding(0, th.dp(LiveTheme.Dp.ROW_GAP), 0, 0) })
            }
        })

        col.addView(section(getString(R.string.label_vod)))
        val url = s.watchUrl
        if (url == null) {
            col.addView(label(getString(R.string.no_vod), LiveTheme.Sp.BODY, LiveTheme.Color.muted()))
        } else {
            col.addView(label(url, LiveTheme.Sp.BODY, LiveTheme.Color.blue()).apply { setTextIsSelectable(true) })
            col.addView(button(getString(R.string.copy_link), false) { copyLink(url) })
        }

        col.addView(button(getString(R.string.export_text), true) { share(exportText(s, sport)) },
            LinearLayout.LayoutParams(MATCH, th.dp(LiveTheme.Size.CTA_HEIGHT)).apply {
                topMargin = th.dp(LiveTheme.Dp.SECTION_GAP)
            })

        setContentView(ScrollView(this).apply {
            setBackgroundColor(LiveTheme.Color.bg())
            addView(col)
        })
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

    // ---- views ----

    private fun label(text: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        this.text = text
        textSize = sp
        setTextColor(color)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun section(title: String) = label(title.uppercase(), LiveTheme.Sp.SECTION, LiveTheme.Color.dim(), true).apply {
        letterSpacing = LiveTheme.Tracking.SECTION
        setPadding(0, th.dp(LiveTheme.Dp.SECTION_GAP), 0, th.dp(LiveTheme.Dp.ROW_GAP))
    }

    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = th.cardBg()
        val p = th.dp(LiveTheme.Dp.CARD_PADDING)
        setPadding(p, p, p, p)
        layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = th.dp(LiveTheme.Dp.CARD_GAP) }
    }

    private fun button(text: String, primary: Boolean, onClick: () -> Unit): View = Button(this).apply {
        this.text = text
        isAllCaps = false
        textSize = if (primary) LiveTheme.Sp.CTA else LiveTheme.Sp.BUTTON
        setTextColor(LiveTheme.Color.text())
        setTypeface(typeface, Typeface.BOLD)
        stateListAnimator = null
        background = if (primary) th.primaryBtnBg() else th.inputBg(LiveTheme.Radius.BUTTON)
        layoutParams = LinearLayout.LayoutParams(MATCH, th.dp(LiveTheme.Size.ACTION_HEIGHT)).apply {
            topMargin = th.dp(LiveTheme.Dp.ROW_GAP)
        }
        setOnClickListener { onClick() }
    }

    companion object {
        private const val MATCH = LinearLayout.LayoutParams.MATCH_PARENT
        private const val WRAP = LinearLayout.LayoutParams.WRAP_CONTENT
    }
}
