package com.vellefen.sporliolive

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.vellefen.sporliolive.game.Sport
import com.vellefen.sporliolive.media.ImageAssets
import com.vellefen.sporliolive.ui.Form
import com.vellefen.sporliolive.ui.LiveTheme

/**
 * The match setup before going live: team names and logos, sport, broadcast title and an optional
 * thumbnail. Confirming saves the sport and returns the names and title to MainActivity, which
 * reads the logos and the thumbnail from ImageAssets.
 */
class GameSetupActivity : AppCompatActivity() {

    private lateinit var homeField: EditText
    private lateinit var awayField: EditText
    private lateinit var titleField: EditText
    private lateinit var thumbStatus: TextView
    private lateinit var thumbButton: Button
    private val logoViews = mutableMapOf<String, ImageView>()
    private var sport = Sport.BASKETBALL
    /** True from a thumbnail pick until its JPEG is saved; confirming waits for it. */
    private var thumbSaving = false
    private var thumbRes = R.string.thumbnail_none

    // Registered as fields, before the activity starts, as the result API requires.
    private val logoPickers = listOf("home", "away").associateWith { slot ->
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null && ImageAssets.saveLogo(this, slot, uri)) {
                logoViews[slot]?.setImageBitmap(ImageAssets.loadLogo(this, slot))
            }
        }
    }
    private val thumbPicker =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let { saveThumbnail(it) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A thumbnail left by a cancelled setup is dropped, so only one picked here goes out.
        if (savedInstanceState == null) ImageAssets.clearThumbnailJpeg(this)
        else thumbRes = savedInstanceState.getInt(KEY_THUMB, thumbRes)
        sport = Sport.fromName(getSharedPreferences("sl", Context.MODE_PRIVATE).getString("sport", null))

        val f = Form(this)
        f.title(R.string.game_setup_title)
        homeField = team(f, R.string.label_home_team, "home", "homeName")
        awayField = team(f, R.string.label_away_team, "away", "awayName")
        f.label(R.string.label_sport)
        f.add(f.choices(Sport.entries, sport, { getString(it.labelRes) }) { sport = it })
        f.label(R.string.label_title)
        titleField = f.add(f.field(null))
        f.label(R.string.label_thumbnail)
        thumbStatus = f.text(getString(thumbRes), color = LiveTheme.Color.muted())
        thumbButton = f.button(getString(R.string.pick_thumbnail)) { thumbPicker.launch("image/*") }
        f.add(f.row(thumbStatus, thumbButton))
        f.add(f.button(getString(R.string.go_live_now), primary = true) { confirm() }, LiveTheme.Dp.SECTION_GAP)
        setContentView(f.root)
    }

    /** A team's label, its name field prefilled from the intent's [extra], and its logo picker. */
    private fun team(f: Form, labelRes: Int, slot: String, extra: String): EditText {
        f.label(labelRes)
        val name = f.field(intent.getStringExtra(extra))
        val size = f.dp(LiveTheme.Size.ICON_BTN_PRIMARY)
        val logo = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(size, size)
            setImageBitmap(ImageAssets.loadLogo(this@GameSetupActivity, slot))
        }
        logoViews[slot] = logo
        f.add(f.row(name, f.button(getString(R.string.logo)) { logoPickers.getValue(slot).launch("image/*") }, logo))
        return name
    }

    private fun saveThumbnail(uri: Uri) {
        // One save at a time: picking again waits until this one is done.
        thumbSaving = true
        thumbButton.isEnabled = false
        thumbStatus.setText(R.string.thumbnail_saving)
        val app = applicationContext
        // Decoding, cropping and encoding a photo takes long, so it runs off the main thread.
        Thread {
            val ok = ImageAssets.prepareThumbnailJpeg(app, uri)?.let { ImageAssets.saveThumbnailJpeg(app, it) } == true
            runOnUiThread {
                // A failed pick keeps the state shown before it.
                if (ok) thumbRes = R.string.thumbnail_selected
                thumbSaving = false
                thumbButton.isEnabled = true
                thumbStatus.setText(thumbRes)
            }
        }.start()
    }

    private fun confirm() {
        if (thumbSaving) {
            Toast.makeText(this, getString(R.string.thumbnail_saving_wait), Toast.LENGTH_SHORT).show()
            return
        }
        getSharedPreferences("sl", Context.MODE_PRIVATE).edit().putString("sport", sport.name).apply()
        // A blank name goes back as no extra, which MainActivity takes as "keep the current name".
        // A blank title stands for MainActivity's default title.
        setResult(RESULT_OK, Intent()
            .putExtra("homeName", homeField.text.toString().trim().ifBlank { null })
            .putExtra("awayName", awayField.text.toString().trim().ifBlank { null })
            .putExtra("title", titleField.text.toString().trim()))
        finish()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_THUMB, thumbRes)
    }

    private companion object {
        const val KEY_THUMB = "thumbRes"
    }
}
