package com.vellefen.sporliolive

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.vellefen.sporliolive.stream.StreamQuality
import com.vellefen.sporliolive.ui.Form
import com.vellefen.sporliolive.ui.LiveTheme
import kotlin.math.roundToInt

/**
 * The settings MainActivity reads from the "sl" preferences: stream quality, scoreboard scale,
 * broadcast description and privacy. Each change is saved at once.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("sl", Context.MODE_PRIVATE)
        fun save(key: String, value: String) = prefs.edit().putString(key, value).apply()
        val f = Form(this)
        f.title(R.string.settings)

        f.section(R.string.settings_section_quality)
        f.label(R.string.quality_label)
        val quality = StreamQuality.entries.firstOrNull { it.name == prefs.getString("quality", null) } ?: StreamQuality.MEDIUM
        f.add(f.choices(StreamQuality.entries, quality, { "${it.height}p" }) { save("quality", it.name) })
        f.add(f.text(getString(R.string.settings_quality_hint), LiveTheme.Sp.SUB, LiveTheme.Color.dim()))

        f.section(R.string.settings_section_scoreboard)
        f.add(f.choices(SCALES, prefs.getFloat("sb_scale", 1.0f), { "${(it * 100).roundToInt()}%" }) {
            prefs.edit().putFloat("sb_scale", it).apply()
        })

        f.section(R.string.settings_section_broadcast)
        f.label(R.string.label_description)
        f.add(f.field(prefs.getString("desc", ""), multiLine = true) { save("desc", it) })
        f.label(R.string.label_privacy)
        f.add(f.choices(PRIVACY.keys.toList(), prefs.getString("privacy", "public"), { getString(PRIVACY.getValue(it)) }) {
            save("privacy", it)
        })
        setContentView(f.root)
    }

    private companion object {
        val SCALES = listOf(0.6f, 0.8f, 1.0f, 1.2f, 1.4f, 1.6f)
        /** The privacy values as YouTube takes them, with their labels. */
        val PRIVACY = linkedMapOf(
            "public" to R.string.privacy_public,
            "unlisted" to R.string.privacy_unlisted,
            "private" to R.string.privacy_private,
        )
    }
}
