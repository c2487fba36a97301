package com.vellefen.sporliolive

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.GameState.Companion.AWAY
import com.vellefen.sporliolive.game.GameState.Companion.HOME
import com.vellefen.sporliolive.game.Sport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(text: String) {
        (dialog().window!!.decorView.all().filterIsInstance<EditText>()).forEach { it.setText(text) }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
    }

    private fun assertBoard(main: MainActivity, expected: GameState) = assertTrue(main.overlay().sameAs(rendered(expected)))

    @Test fun quickScoringAndUndoRedrawTheOverlay() {
        val main = launchMain().get()
        main.click("H+3"); main.click("A+1"); main.click("Quarter +"); main.click("H+2"); main.click("↩")
        assertBoard(main, GameState().apply { addScore(HOME, 3); addScore(AWAY, 1); nextPeriod() })
    }

    @Test fun longPressesCorrectScoreAndPeriod() {
        val main = launchMain().get()
        main.view("H+1").performLongClick(); idle(); answer("7")
        main.view("A+1").performLongClick(); idle(); answer(" ")
        main.view("Quarter +").performLongClick(); idle(); answer("3")
        assertBoard(main, GameState().apply { setScore(HOME, 7); setPeriod(3) })
    }

    @Test fun setSportsAskWhoWonTheSet() {
        app.getSharedPreferences("sl", 0).edit().putString("sport", "VOLLEYBALL").commit()
        val main = launchMain().get()
        assertEquals(listOf("H+1", "A+1", "Set +", "↩"), main.texts().filter { it.matches(Regex("[HA]\\+\\d|Set \\+|↩")) })
        main.click("A+1"); main.click("Set +")
        dialog().listView.performItemClick(null, 1, 1); idle()
        main.view("A+1").performLongClick(); idle(); answer("2") // score and sets won fields
        assertBoard(main, GameState(sport = Sport.VOLLEYBALL).apply { advanceSet(AWAY); setScore(AWAY, 2); setSetsWon(AWAY, 2) })
    }

    @Test fun micAndCameraButtonsDriveTheSources() {
        val main = launchMain().get()
        main.click("Mic on"); main.click("Flip camera")
        assertTrue(main.stream().audioSource.isMuted && main.stream().videoSource.isFrontCamera)
        main.click("Mic off")
        assertEquals(false, main.stream().audioSource.isMuted)
    }

    @Test fun deniedPermissionsOfferRetryThenTheSettingsPage() {
        val perms = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val main = launchMain(grant = false).get()
        fun deny(rationale: Boolean, button: String): Any? {
            val asked = shadowOf(main).lastRequestedPermission
            perms.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale) }
            generateSequence { shadowOf(main).nextStartedActivity }.toList()
            main.onRequestPermissionsResult(1001, perms, IntArray(2) { PackageManager.PERMISSION_DENIED }); idle()
            assertEquals("Camera and microphone permission required", main.status())
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).apply { assertEquals(button, text) }.performClick(); idle()
            return shadowOf(main).nextStartedActivity?.action ?: (shadowOf(main).lastRequestedPermission !== asked)
        }
        assertEquals(true, deny(true, "Retry"))
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, deny(false, "Open settings"))
        assertNull(main.stream().glInterface.filter)
    }

    @Test fun autoSetupOpensTheSetupScreenOnce() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val ctl = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_AUTO_SETUP, true)).setup()
        assertEquals(GameSetupActivity::class.java.name, shadowOf(ctl.get()).nextStartedActivity.component!!.className)
        ctl.recreate()
        assertNull(shadowOf(ctl.get()).nextStartedActivity)
    }
}
