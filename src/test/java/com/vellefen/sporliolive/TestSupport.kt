package com.vellefen.sporliolive

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.auth.api.identity.ConsentActivity
import com.pedro.library.generic.GenericStream
import com.pedro.library.view.OpenGlView
import com.vellefen.sporliolive.game.GameState
import com.vellefen.sporliolive.game.ScoreboardRenderer
import com.vellefen.sporliolive.stream.RootEncoderPublisher
import com.vellefen.sporliolive.youtube.YouTubeLiveApi
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** Shared test steps: start the app as the phone does, find views, wait for background work. */
fun launchMain(grant: Boolean = true): ActivityController<MainActivity> {
    if (grant) shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
}

fun idle() = ShadowLooper.idleMainLooper()

/** Runs the main looper until [cond] holds, giving background threads real time. */
fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.texts(): List<String> = window.decorView.all().mapNotNull { (it as? TextView)?.text?.toString() }

/** The view showing [text] exactly. */
fun Activity.view(text: String): TextView =
    window.decorView.all().filterIsInstance<TextView>().first { it.text.toString() == text }

fun Activity.click(text: String) { view(text).performClick(); idle() }

/** MainActivity's status line (its first TextView). */
fun MainActivity.statusView(): TextView = window.decorView.all().first { it is TextView } as TextView

fun MainActivity.status(): String = statusView().text.toString()

fun MainActivity.preview(): OpenGlView = window.decorView.all().filterIsInstance<OpenGlView>().single()

/** The streaming stand-in behind MainActivity's publisher. */
fun MainActivity.publisher(): RootEncoderPublisher = ReflectionHelpers.getField(this, "publisher")

fun MainActivity.stream(): GenericStream = ReflectionHelpers.getField(publisher(), "stream")

/** The overlay bitmap the publisher draws into the video. */
fun MainActivity.overlay(): Bitmap = stream().glInterface.filter!!.image!!

fun rendered(game: GameState): Bitmap = ScoreboardRenderer.render(game)

/** The YouTube API replacement, with the app pointed at it. */
fun startApi() = YouTubeApiServer.start(0)
    .also { System.setProperty(YouTubeLiveApi.ROOT_PROPERTY, "http://127.0.0.1:${it.port()}") }

/** Taps [button] and agrees on the consent screen MainActivity opens (or cancels it). */
fun MainActivity.connectYouTube(button: String = "Connect YouTube", agree: Boolean = true) {
    click(button)
    val i = shadowOf(this).nextStartedActivityForResult.intent
    check(i.component!!.className == ConsentActivity::class.java.name)
    if (!agree) return shadowOf(this).receiveResult(i, Activity.RESULT_CANCELED, null).also { idle() }
    val consent = shadowOf(Robolectric.buildActivity(ConsentActivity::class.java, i).setup().get())
    shadowOf(this).receiveResult(i, consent.resultCode, consent.resultIntent)
    idle()
}

/** Brings up a network with internet, as a phone online has. */
fun MainActivity.online() {
    val cm = getSystemService(ConnectivityManager::class.java)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
        .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
}

/** Online, taps start streaming and confirms the setup screen with [title]. */
fun MainActivity.goLive(title: String) {
    online()
    click("Start streaming")
    val setup = shadowOf(this).nextStartedActivityForResult.intent
    check(setup.component!!.className == GameSetupActivity::class.java.name)
    shadowOf(this).receiveResult(setup, Activity.RESULT_OK,
        Intent().putExtra("homeName", "Lions").putExtra("awayName", "Bears").putExtra("title", title))
    idle()
}
