package com.vellefen.sporliolive

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.vellefen.sporliolive.youtube.YouTubeLiveApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The start: Robolectric plays the phone. It runs the YouTube API replacement, grants camera and
 * microphone, launches the app's launcher activity, prints the texts on screen and writes
 * target/start/main.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
class StartApp {
    @Test fun start() {
        val api = YouTubeApiServer.start(0)
        System.setProperty(YouTubeLiveApi.ROOT_PROPERTY, "http://127.0.0.1:${api.port()}")
        println("YouTube API replacement: http://127.0.0.1:${api.port()}")

        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.resolveActivity(launcher, 0)!!.activityInfo
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(info.name) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launcher.setClassName(app, info.name)).setup().get()
        ShadowLooper.idleMainLooper()

        val root = activity.window.decorView
        println("Screen: " + activity.texts().joinToString(" | "))

        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        val out = File("target/start/main.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Window: ${out.absolutePath} (${png.width}x${png.height})")
        api.stop()
    }
}
