/*
 * Hosts a full-screen camera preview with a scoreboard overlay, lets the operator score a match,
 * and streams it live to YouTube. Settings, the chosen sport and the saved stream id live in the
 * "sl" shared preferences; game state lives in one GameState that is redrawn onto the preview as a
 * bitmap after every change. Going live runs toggleLive, then YouTube authorization, then
 * GameSetupActivity, then onGameSetupConfirmed and startAutoLive, which creates the broadcast and
 * connects the publisher. Publisher status callbacks come back through renderStatus, which owns
 * the isLive, starting and reconnecting flags and the back-press guard. Stopping saves the game,
 * resets it for the next match and opens the summary screen.
 */
package com.vellefen.sporliolive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.GameStore
import com.vellefen.sporliolive.game.ScoreboardRenderer
import com.vellefen.sporliolive.game.Sport
import com.vellefen.sporliolive.game.formatMatchClock
import com.vellefen.sporliolive.media.ImageAssets
import com.vellefen.sporliolive.stream.RootEncoderPublisher
import com.vellefen.sporliolive.stream.RtmpPublisher
import com.vellefen.sporliolive.stream.StreamQuality
import com.vellefen.sporliolive.ui.LiveTheme
import com.vellefen.sporliolive.youtube.YouTubeAuth
import com.vellefen.sporliolive.youtube.YouTubeLiveApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * The only publisher instance: it provides the preview view, takes quality, scale, mic and
     * scoreboard updates, and is disposed in onDestroy.
     */
    private lateinit var publisher: RtmpPublisher
    private lateinit var statusText: TextView
    private lateinit var micButton: Button
    private lateinit var connectButton: Button

    /**
     * Pushed to the publisher only while neither live nor starting, so the resolution never
     * changes under an active stream; it also feeds the status suffix.
     */
    private var quality = StreamQuality.MEDIUM
    private var sbScale = 1.0f
    /**
     * Both logos are nullable and are passed to ScoreboardRenderer.render as they are; they are
     * reloaded after each game setup.
     */
    private var homeLogo: Bitmap? = null
    private var awayLogo: Bitmap? = null

    private lateinit var scoringRow: LinearLayout
    private lateinit var goLiveButton: Button

    private val store by lazy { GameStore(applicationContext) }
    private lateinit var youtubeAuth: YouTubeAuth
    private val liveApi = YouTubeLiveApi()
    /**
     * Set only when startPreview returns true and never cleared here, so every resume or focus
     * gain retries until the preview succeeds once.
     */
    private var previewStarted = false
    /**
     * True for both LIVE and RECONNECTING, so the stop button and back guard keep working during a
     * reconnect.
     */
    private var isLive = false
    private var reconnecting = false
    /**
     * Zero means the stream has not reached LIVE yet; it is set once and kept through reconnects,
     * so the elapsed clock keeps running.
     */
    private var liveStartMs = 0L
    private var lastBitrateBps = 0L
    /**
     * Set when the broadcast is created, stored with the saved game, then cleared by save or
     * reset.
     */
    private var currentWatchUrl: String? = null
    /**
     * True from startAutoLive until a listener status other than CONNECTING, or failStart, clears
     * it.
     */
    private var starting = false
    private var micMuted = false
    /**
     * Null when the last stop saved nothing; the summary screen opens only when this is non-null.
     */
    private var lastSavedFileName: String? = null
    private var liveBackCallback: OnBackPressedCallback? = null

    /**
     * Replaced by a fresh instance after each stream; only the team names and the sport carry
     * over.
     */
    private var game = GameState()

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity is started; a cancelled setup returns no RESULT_OK and does nothing.
     */
    private val gameSetupLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            if (res.resultCode == RESULT_OK) onGameSetupConfirmed(res.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        youtubeAuth = YouTubeAuth(this)
        publisher = RootEncoderPublisher(applicationContext)
        // Quality is loaded and applied before createPreviewView, so the preview opens at the
        // saved resolution.
        quality = loadQuality()
        publisher.setVideoQuality(quality.width, quality.height, quality.bitRate)
        homeLogo = ImageAssets.loadLogo(this, "home")
        awayLogo = ImageAssets.loadLogo(this, "away")
        sbScale = loadSbScale()
        publisher.setScoreboardScale(sbScale)
        // The sport must be set before rebuildScoringRow below, because the buttons are built from
        // its point values.
        game.sport = loadSport()

        val root = FrameLayout(this)
        // Added first, so every later control sits above the preview in the FrameLayout.
        root.addView(publisher.createPreviewView(), FrameLayout.LayoutParams(MATCH, MATCH))

        statusText = TextView(this).apply {
            text = getString(R.string.status_idle) + qualitySuffix()
            setPadding(40, 40, 40, 40)
        }
        root.addView(statusText, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START))

        connectButton = ctrlButton(getString(R.string.connect_youtube)) { connectYouTube() }
        // The margins are raw pixels; the settings button and the mic row both use topMargin 130
        // to sit below the top controls.
        root.addView(connectButton, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END).apply {
            topMargin = 16; rightMargin = 16
        })

        // Ayarlar (yayın sırasında engellenir)
        val settingsButton = ctrlButton(getString(R.string.settings)) { openSettings() }
        root.addView(settingsButton, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END).apply {
            topMargin = 130; rightMargin = 16
        })

        // mic + kamera çevir (yan yana, üstte)
        micButton = ctrlButton(getString(R.string.mic_on)) { toggleMic() }
        val flipButton = ctrlButton(getString(R.string.camera_flip)) { publisher.switchCamera() }
        val topRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(micButton)
            addView(flipButton)
        }
        root.addView(topRow, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START).apply {
            topMargin = 130
        })

        // Alt çubuk: skor/periyot tuşları ve yayın düğmesi
        goLiveButton = ctrlButton(getString(R.string.start_streaming)) { toggleLive() }
        // scoringRow must exist before rebuildScoringRow fills it.
        scoringRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        rebuildScoringRow()
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(scoringRow)
            addView(goLiveButton)
        }
        root.addView(bar, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = 24 })

        setContentView(root)

        // Both callbacks hop to the main thread with runOnUiThread, so status flags and views are
        // only touched there.
        publisher.setListener(object : RtmpPublisher.Listener {
            override fun onStatus(status: RtmpPublisher.Status) { runOnUiThread { renderStatus(status) } }
            override fun onBitrate(bitrateBps: Long) { runOnUiThread { onLiveBitrate(bitrateBps) } }
        })

        // Önceki YouTube oturumunu sessizce geri yükle (varsa)
        youtubeAuth.restoreSilently { ok -> if (ok) markYouTubeConnected() }

        ensurePermissions()

        // Created disabled, so back behaves normally until updateLiveBackGuard enables it while
        // live or starting.
        val liveBackGuard = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                confirmStopLiveOnExit()
            }
        }
        liveBackCallback = liveBackGuard
        onBackPressedDispatcher.addCallback(this, liveBackGuard)

        // İstenirse açılışta maç kurulumunu otomatik başlat
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_AUTO_SETUP, false)) {
            intent.removeExtra(EXTRA_AUTO_SETUP)
            launchGameSetup()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so changes made in SettingsActivity take effect on return.
        reapplySettings()
        maybeStartPreview()
    }

    private fun openSettings() {
        if (isLive || starting) {
            Toast.makeText(this, getString(R.string.settings_blocked_live), Toast.LENGTH_LONG).show()
            return
        }
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * The scoreboard scale is reapplied even while live; quality is only reapplied when idle, and
     * the status text is rewritten only if the quality really changed.
     */
    private fun reapplySettings() {
        sbScale = loadSbScale()
        publisher.setScoreboardScale(sbScale)
        refreshScoreboard()
        if (!isLive && !starting) {
            val newQuality = loadQuality()
            if (newQuality != quality) {
                quality = newQuality
                publisher.setVideoQuality(quality.width, quality.height, quality.bitRate)
                statusText.text = getString(R.string.status_idle) + qualitySuffix()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // A second chance to start the preview once the window has focus; it does nothing after
        // the preview has started.
        if (hasFocus) maybeStartPreview()
    }

    // ---- izinler / önizleme ----

    private val required = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    private fun ensurePermissions() {
        // Only the permissions not yet granted are requested; if both are granted, no request is
        // made.
        val missing = required.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) ActivityCompat.requestPermissions(this, missing.toTypedArray(), REQ_PERMS)
    }

    private fun maybeStartPreview() {
        if (previewStarted) return
        // Both camera and microphone must be granted; the scoreboard is pushed right after the
        // start, so the overlay appears with the preview.
        if (required.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            if (publisher.startPreview()) {
                refreshScoreboard()
                previewStarted = true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every result must be granted; an empty grantResults array counts as a denial and leads
        // to the recovery dialog.
        if (requestCode == REQ_PERMS && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            maybeStartPreview()
            return
        }
        statusText.text = getString(R.string.permission_required)
        showPermissionRecoveryDialog()
    }

    /** Permission denied veya Ayarlar'dan kapatıldı — uygulama içinden geri dönüş yolu. */
    private fun showPermissionRecoveryDialog() {
        // When no permission would show a rationale, asking again cannot bring up the system
        // prompt, so the dialog offers the app details screen instead.
        val permanentlyDenied = required.none { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.permission_required))
            .setMessage(getString(R.string.permission_rationale))
            .setNegativeButton(android.R.string.cancel, null)
        if (permanentlyDenied) {
            builder.setPositiveButton(R.string.permission_open_settings) { _, _ -> openAppSettings() }
        } else {
            builder.setPositiveButton(R.string.permission_retry) { _, _ -> ensurePermissions() }
        }
        builder.show()
    }

    private fun openAppSettings() {
        // Opens the system details page for this package, where the user can grant the permissions
        // by hand.
        startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null))
        )
    }

    // ---- skor / periyot ----

    private fun score(side: String, points: Int) {
        // The game records the change, then the whole overlay bitmap is rendered again.
        game.addScore(side, points)
        refreshScoreboard()
    }

    private fun refreshScoreboard() {
        // Renders a complete new bitmap from the current game and logos on each call; every change
        // of score, period, names or logos ends here.
        publisher.setScoreboardBitmap(ScoreboardRenderer.render(game, homeLogo, awayLogo))
    }

    private fun rebuildScoringRow() {
        // Clears the row first, because it is rebuilt whenever the sport changes.
        scoringRow.removeAllViews()
        // Hızlı skor tuşları (kısa dokun = artır, uzun bas = elle düzelt).
        for (p in game.sport.points) {
            scoringRow.addView(ctrlButton("H+$p") { score(GameState.HOME, p) }.also { b ->
                b.setOnLongClickListener { editSide(GameState.HOME); true }
            })
        }
        for (p in game.sport.points) {
            scoringRow.addView(ctrlButton("A+$p") { score(GameState.AWAY, p) }.also { b ->
                b.setOnLongClickListener { editSide(GameState.AWAY); true }
            })
        }
        // Periyot: kısa dokun = bir sonraki (set sporlarında kazanan seçtirir), uzun bas = elle düzelt
        scoringRow.addView(ctrlButton(getString(game.sport.unitRes) + " +") { advancePeriod() }.also { b ->
            b.setOnLongClickListener { editPeriod(); true }
        })
        scoringRow.addView(ctrlButton("↩") { game.undoLast(); refreshScoreboard() })
    }

    private fun dialogLabel(resId: Int): TextView = dialogLabel(getString(resId))

    private fun dialogLabel(text: String): TextView = TextView(this).apply {
        this.text = text
        setPadding(0, 24, 0, 4)
        setTypeface(typeface, Typeface.BOLD)
    }

    // Uzun basışla skoru elle düzeltme (set sporlarında kazanılan set de)
    private fun editSide(side: String) {
        // The sets-won field exists only for set sports, so the dialog shows one or two inputs.
        val isHome = side == GameState.HOME
        val scoreField = numberField(if (isHome) game.homeScore else game.awayScore)
        val setsField = if (game.isSetSport) numberField(if (isHome) game.homeSetsWon else game.awaySetsWon) else null
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(dialogLabel(R.string.label_score))
            addView(scoreField)
            if (setsField != null) {
                addView(dialogLabel(getString(R.string.label_won, getString(game.sport.unitRes))))
                addView(setsField)
            }
        }
        AlertDialog.Builder(this)
            .setTitle(if (isHome) game.homeName else game.awayName)
            .setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                scoreField.text.toString().toIntOrNull()?.let { game.setScore(side, it) }
                setsField?.text?.toString()?.toIntOrNull()?.let { game.setSetsWon(side, it) }
                refreshScoreboard()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // Periyot/set sayacını elle düzelt (uzun basış)
    private fun editPeriod() {
        // The same pattern as editSide: the current period is prefilled, and invalid input is
        // ignored.
        val field = numberField(game.period)
        val box = LinearLayout(this).apply {
            setPadding(48, 16, 48, 0)
            addView(field)
        }
        AlertDialog.Builder(this)
            .setTitle(getString(game.sport.unitRes))
            .setView(box)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                field.text.toString().toIntOrNull()?.let { game.setPeriod(it) }
                refreshScoreboard()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The numeric keyboard and select-all-on-focus let typing replace the old value at once.
     */
    private fun numberField(value: Int): EditText = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value.toString())
        setSelectAllOnFocus(true)
    }

    // Periyot +: set sporlarında kim kazandı diye sorar; diğerlerinde sayacı artırır
    private fun advancePeriod() {
        if (game.isSetSport) {
            // List index 0 maps to home and 1 to away; the current scores are shown next to each
            // name to help choose the set winner.
            val candidates = arrayOf(
                "${game.homeName}  (${game.homeScore})",
                "${game.awayName}  (${game.awayScore})",
            )
            AlertDialog.Builder(this)
                .setTitle(R.string.set_winner_title)
                .setItems(candidates) { _, which ->
                    game.advanceSet(if (which == 0) GameState.HOME else GameState.AWAY)
                    refreshScoreboard()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            game.nextPeriod()
            refreshScoreboard()
        }
    }

    // ---- YouTube hesap bağlantısı ----

    private fun connectYouTube() {
        // On success the activity does not go on to game setup, so the user taps Go Live again
        // after connecting.
        youtubeAuth.authorize { token ->
            if (token != null) {
                markYouTubeConnected()
                Toast.makeText(this, getString(R.string.youtube_connected), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, getString(R.string.status_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun markYouTubeConnected() {
        connectButton.text = getString(R.string.youtube_connected)
        connectButton.isEnabled = false
    }

    // ---- canlı yayın ----

    private fun toggleLive() {
        if (isLive) {
            // The duration is computed before stop(), so a status change that stop() may trigger
            // cannot zero liveStartMs first; it is 0 if LIVE was never reached.
            val durationMs = if (liveStartMs > 0L) System.currentTimeMillis() - liveStartMs else 0L
            // The order matters: the save must read the events and watch URL before
            // resetGameForNext replaces the game and clears the URL.
            publisher.stop(); saveGameIfAny(durationMs); resetGameForNext()
            lastSavedFileName?.let { fileName ->
                startActivity(Intent(this, GameSummaryActivity::class.java).putExtra("fileName", fileName))
            }
        } else if (!starting) {
            if (!hasNetwork()) {
                Toast.makeText(this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show()
                return
            }
            if (youtubeAuth.isConnected) launchGameSetup() else connectYouTube()
        }
    }

    // Yayın öncesi maç kurulumu ekranını aç.
    private fun launchGameSetup() {
        // The current names prefill the setup screen.
        gameSetupLauncher.launch(
            Intent(this, GameSetupActivity::class.java)
                .putExtra("homeName", game.homeName)
                .putExtra("awayName", game.awayName),
        )
    }

    private fun onGameSetupConfirmed(data: Intent?) {
        // A missing result Intent aborts without starting anything.
        data ?: return
        data.getStringExtra("homeName")?.let { game.homeName = it }
        data.getStringExtra("awayName")?.let { game.awayName = it }

        // The sport is read again from preferences, not from the result; the row is rebuilt only
        // when it changed, so the buttons keep their layout otherwise.
        val chosenSport = loadSport()
        if (chosenSport != game.sport) {
            game.sport = chosenSport
            rebuildScoringRow()
        }
        homeLogo = ImageAssets.loadLogo(this, "home")
        awayLogo = ImageAssets.loadLogo(this, "away")
        refreshScoreboard()

        // A missing or blank title falls back to the generated "home vs away · date" title.
        val title = data.getStringExtra("title").orEmpty()
            .ifBlank { defaultTitle() }
        val description = loadDescription().ifBlank { defaultDescription() }
        val privacy = loadPrivacy()
        // The thumbnail is read and then cleared at once, so a later stream does not reuse it.
        val thumbBytes = ImageAssets.loadThumbnailJpeg(this)
        ImageAssets.clearThumbnailJpeg(this)
        startAutoLive(title, description, privacy, thumbBytes)
    }

    /** broadcast + stream OTOMATİK oluştur ve bağla. */
    private fun startAutoLive(
        title: String,
        description: String,
        privacy: String,
        thumbnailJpeg: ByteArray?,
    ) {
        // The flag, guard, disabled button and status are all set before any network call, so the
        // UI cannot start a second attempt.
        starting = true
        updateLiveBackGuard()
        goLiveButton.isEnabled = false
        statusText.text = getString(R.string.creating_broadcast)

        // Authorizes again to get a current token; a null token ends the attempt through
        // failStart.
        youtubeAuth.authorize { token ->
            if (token == null) { failStart(); return@authorize }
            // The stored stream id (null the first time) is passed so the same ingest stream can
            // be reused, and the id returned is saved for next time.
            liveApi.createLive(token, title, description, privacy, loadStreamId(), thumbnailJpeg) { info, error ->
                when {
                    info != null -> {
                        saveStreamId(info.streamId)
                        currentWatchUrl = info.watchUrl
                        // A successful connect is not confirmed here. The LIVE status arrives
                        // through the listener, which clears starting. A start cancelled
                        // meanwhile does not connect.
                        if (starting) publisher.connect(info.rtmpUrl, info.streamKey)
                    }
                    else -> { failStart(); Toast.makeText(this, friendlyError(error), Toast.LENGTH_LONG).show() }
                }
            }
        }
    }

    private fun defaultTitle(): String =
        "${game.homeName} vs ${game.awayName} · ${today()}"

    private fun defaultDescription(): String =
        "${game.homeName} vs ${game.awayName}\n${today()}\n\nSporlio Livestream"

    /**
     * Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale.
     */
    private fun today(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(System.currentTimeMillis()))

    private fun loadPrivacy(): String =
        getSharedPreferences("sl", Context.MODE_PRIVATE).getString("privacy", "public") ?: "public"

    private fun loadDescription(): String =
        getSharedPreferences("sl", Context.MODE_PRIVATE).getString("desc", "").orEmpty()

    /**
     * Undoes exactly what startAutoLive set up: the flag, the back guard and the button, and it
     * shows the error status.
     */
    private fun failStart() { starting = false; updateLiveBackGuard(); goLiveButton.isEnabled = true; statusText.text = getString(R.string.status_error) }

    // Canlı başlatmadan önce hızlı bağlantı kontrolü.
    private fun hasNetwork(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Only checks that the active network claims internet capability; it does not test that
        // YouTube is reachable.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Case-insensitive substring checks run in order, and the first match wins: a message with
     * both "quota" and "timeout" gets the quota text. A null or blank message gives the plain
     * error string with no second line; any other message is appended under it.
     */
    private fun friendlyError(raw: String?): String {
        val msg = raw.orEmpty()
        return when {
            msg.contains("not enabled", true) || msg.contains("not been enabled", true) ||
                msg.contains("liveStreamingNotEnabled", true) || msg.contains("livePermission", true) ->
                getString(R.string.error_live_not_enabled)
            msg.contains("quota", true) || msg.contains("rate limit", true) ->
                getString(R.string.error_quota)
            msg.contains("Unable to resolve host", true) || msg.contains("timeout", true) ||
                msg.contains("failed to connect", true) || msg.contains("Network", true) ->
                getString(R.string.error_no_network)
            else -> getString(R.string.status_error) + if (msg.isNotBlank()) "\n" + msg else ""
        }
    }

    private fun saveGameIfAny(liveDurationMs: Long = 0L) {
        // With no recorded events nothing is written, and lastSavedFileName is cleared so no
        // summary opens.
        if (game.events.isEmpty()) { lastSavedFileName = null; return }
        // The file name of the saved record is kept for the summary screen; the watch URL and live
        // duration are saved with the game.
        lastSavedFileName = store.save(game, System.currentTimeMillis(), currentWatchUrl, liveDurationMs).name
        Toast.makeText(this, getString(R.string.game_saved, game.scoreboardLine(), game.events.size), Toast.LENGTH_LONG).show()
        currentWatchUrl = null
    }

    private fun resetGameForNext() {
        // Keeps the names and sport, so back-to-back matches between the same teams need no setup
        // typing.
        game = GameState(game.homeName, game.awayName, game.sport)
        currentWatchUrl = null
        liveStartMs = 0L
        refreshScoreboard()
    }

    private fun renderStatus(status: RtmpPublisher.Status) {
        when (status) {
            RtmpPublisher.Status.LIVE -> {
                // Set only on the first LIVE, so coming back from RECONNECTING keeps the original
                // start time.
                if (liveStartMs == 0L) liveStartMs = System.currentTimeMillis()
                isLive = true; reconnecting = false; starting = false
                statusText.setTextColor(Color.RED)
                goLiveButton.isEnabled = true; goLiveButton.setText(R.string.stop_streaming)
                statusText.text = liveStatusLine()
                refreshScoreboard()
            }
            RtmpPublisher.Status.RECONNECTING -> {
                isLive = true; reconnecting = true; starting = false
                // Zeroing the bitrate hides the rate in liveStatusLine until the next measurement
                // arrives.
                lastBitrateBps = 0L
                statusText.setTextColor(LiveTheme.Color.orange())
                goLiveButton.isEnabled = true; goLiveButton.setText(R.string.stop_streaming)
                statusText.text = liveStatusLine()
            }
            RtmpPublisher.Status.CONNECTING -> {
                // CONNECTING leaves isLive and starting as they are; only the text changes.
                reconnecting = false
                statusText.text = getString(R.string.status_connecting) + qualitySuffix()
            }
            else -> {
                // Any other status, including IDLE and ERROR, resets all live state and the
                // button; only ERROR changes the wording.
                liveStartMs = 0L; lastBitrateBps = 0L
                isLive = false; reconnecting = false; starting = false
                statusText.setTextColor(Color.WHITE)
                goLiveButton.isEnabled = true; goLiveButton.setText(R.string.start_streaming)
                val base = if (status == RtmpPublisher.Status.ERROR) R.string.status_error else R.string.status_idle
                statusText.text = getString(base) + qualitySuffix()
            }
        }
        // Runs after every status, so the back guard always follows the final isLive and starting
        // values.
        updateLiveBackGuard()
    }

    private fun updateLiveBackGuard() {
        // Enabled only while live or starting; otherwise back exits as usual.
        liveBackCallback?.isEnabled = isLive || starting
    }

    private fun confirmStopLiveOnExit() {
        // Confirming only stops; the activity stays open, and the next back press exits because
        // the guard is then disabled.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.exit_live_confirm))
            .setPositiveButton(android.R.string.ok) { _, _ ->
                // While starting, stopping the publisher cancels the start (its IDLE clears starting).
                if (isLive) toggleLive() else if (starting) publisher.stop()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds, for example, the live indicator, then the elapsed clock, then " · 720p", then " ·
     * 2.5M"; the clock is skipped before the first LIVE, and the rate is skipped while it is zero.
     */
    private fun liveStatusLine(): String = buildString {
        append(getString(if (reconnecting) R.string.status_reconnecting else R.string.status_live_indicator))
        if (liveStartMs > 0L) {
            append(" · ").append(formatElapsed(System.currentTimeMillis() - liveStartMs))
        }
        append(qualitySuffix())
        if (lastBitrateBps > 0) append(" · ").append(formatMbps(lastBitrateBps))
    }

    private fun onLiveBitrate(bps: Long) {
        // Always stored, but the text is rewritten only while live, so idle or connecting status
        // lines are not overwritten.
        lastBitrateBps = bps
        if (isLive) statusText.text = liveStatusLine()
    }

    /**
     * A quality with height 720 gives " · 720p".
     */
    private fun qualitySuffix(): String = " · ${quality.height}p"

    private fun formatElapsed(ms: Long): String = formatMatchClock(ms)

    /**
     * 2,500,000 bps gives "2.5M"; 850,000 gives "850k"; 999,999 gives "999k", because the integer
     * division truncates.
     */
    private fun formatMbps(bps: Long): String {
        if (bps >= 1_000_000L) {
            return String.format(Locale.US, "%.1fM", bps / 1_000_000f)
        }
        return "${bps / 1000}k"
    }

    // ---- yardımcılar ----

    private fun ctrlButton(label: String, onClick: () -> Unit): Button = Button(this).apply {
        text = label; isAllCaps = false; setTextColor(Color.WHITE); setTypeface(typeface, Typeface.BOLD)
        // Removing the state list animator drops the default press elevation, so the flat rounded
        // background is drawn as is.
        stateListAnimator = null
        background = GradientDrawable().apply {
            setColor(0xD9212833.toInt())
            // The one-dp stroke and the theme corner radius are scaled by display density, so they
            // look the same on every screen.
            setStroke((1 * resources.displayMetrics.density).toInt(), LiveTheme.Color.border())
            cornerRadius = LiveTheme.Radius.BUTTON * resources.displayMetrics.density
        }
        setOnClickListener { onClick() }
    }

    private fun toggleMic() {
        // The local flag is the only record of the mute state; the label is swapped to match it.
        micMuted = !micMuted
        publisher.setMicMuted(micMuted)
        micButton.text = getString(if (micMuted) R.string.mic_off else R.string.mic_on)
    }

    private fun loadQuality(): StreamQuality {
        val pref = getSharedPreferences("sl", Context.MODE_PRIVATE).getString("quality", "MEDIUM")
        // An unknown or missing name makes valueOf (or the non-null assertion) throw, and
        // runCatching turns that into MEDIUM.
        return runCatching { StreamQuality.valueOf(pref!!) }.getOrDefault(StreamQuality.MEDIUM)
    }

    private fun loadSbScale(): Float =
        getSharedPreferences("sl", Context.MODE_PRIVATE).getFloat("sb_scale", 1.0f)

    private fun loadSport(): Sport =
        Sport.fromName(getSharedPreferences("sl", Context.MODE_PRIVATE).getString("sport", null))

    private fun saveStreamId(id: String) =
        getSharedPreferences("sl", Context.MODE_PRIVATE).edit().putString("yt_stream_id", id).apply()

    private fun loadStreamId(): String? =
        getSharedPreferences("sl", Context.MODE_PRIVATE).getString("yt_stream_id", null)

    /**
     * The publisher is released before the superclass tears the activity down.
     */
    override fun onDestroy() { publisher.dispose(); super.onDestroy() }

    companion object {
        /**
         * Public, so other screens can ask this activity to open game setup on launch.
         */
        const val EXTRA_AUTO_SETUP = "autoSetup"
        /**
         * Matched in onRequestPermissionsResult to recognize this activity's own request.
         */
        private const val REQ_PERMS = 1001
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
