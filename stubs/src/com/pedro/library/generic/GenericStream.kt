// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.library.generic

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.library.view.OpenGlView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import kotlin.concurrent.thread

/**
 * Camera + microphone stream with a preview and an RTMP client. The encoder takes at most
 * 1280x720; the client opens a TCP connection to the URL's host and port (1935 by default), sends
 * the stream path and then a chunk of bytes every second, reporting the bitrate in use, until
 * stopped or until the peer drops the connection.
 */
class GenericStream(private val context: Context, private val connectChecker: ConnectChecker) {

    inner class GlInterface {
        var autoHandleOrientation = false
        var previewWidth = 0; private set
        var previewHeight = 0; private set
        var filter: ImageObjectFilterRender? = null; private set

        fun setPreviewResolution(width: Int, height: Int) { previewWidth = width; previewHeight = height }

        fun setFilter(filter: ImageObjectFilterRender) {
            this.filter = filter
            previewView?.filter = filter
        }
    }

    inner class StreamClient {
        private var retries = 0
        @Volatile var congested = false

        fun setReTries(count: Int) { retries = count }

        /** Connects again after [delay] ms on the main looper; false once the retries are used up. */
        fun reTry(delay: Long, reason: String, backupUrl: String?): Boolean {
            if (retries <= 0 || !isStreaming) { isStreaming = false; return false }
            retries--
            val target = backupUrl ?: url ?: return false
            main.postDelayed({ if (isStreaming) open(target) }, delay)
            return true
        }

        fun hasCongestion() = congested
    }

    val glInterface = GlInterface()
    val streamClient = StreamClient()
    val videoSource = Camera2Source(context)
    val audioSource = MicrophoneSource()
    var videoCodec = VideoCodec.H264; private set
    var isOnPreview = false; private set
    @Volatile var isStreaming = false; private set
    @Volatile var videoBitrate = 0; private set
    private var videoPrepared = false
    private var audioPrepared = false
    private var previewView: OpenGlView? = null
    private var url: String? = null
    @Volatile private var socket: Socket? = null
    private val main = Handler(Looper.getMainLooper())

    fun setVideoCodec(codec: VideoCodec) { videoCodec = codec }

    fun prepareVideo(width: Int, height: Int, bitrate: Int, fps: Int): Boolean {
        require(width > 0 && height > 0 && bitrate > 0 && fps in 1..60) { "bad video config ${width}x$height" }
        videoPrepared = maxOf(width, height) <= 1280 && minOf(width, height) <= 720 && width % 2 == 0 && height % 2 == 0
        if (videoPrepared) videoBitrate = bitrate
        return videoPrepared
    }

    fun prepareAudio(sampleRate: Int, isStereo: Boolean, bitrate: Int): Boolean {
        require(bitrate > 0) { "bad audio bitrate $bitrate" }
        audioPrepared = sampleRate in intArrayOf(8000, 16000, 22050, 32000, 44100, 48000)
        return audioPrepared
    }

    fun startPreview(view: OpenGlView) {
        check(videoPrepared) { "prepareVideo first" }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException("camera permission not granted")
        }
        check(view.holder.surface?.isValid == true) { "no surface" }
        previewView = view
        view.filter = glInterface.filter
        isOnPreview = true
    }

    fun stopPreview() {
        previewView?.filter = null
        previewView = null
        isOnPreview = false
    }

    fun startStream(url: String) {
        check(videoPrepared && audioPrepared) { "prepare first" }
        this.url = url
        isStreaming = true
        connectChecker.onConnectionStarted(url)
        open(url)
    }

    fun stopStream() {
        isStreaming = false
        main.removeCallbacksAndMessages(null)
        socket?.close()
        socket = null
        connectChecker.onDisconnect()
    }

    fun setVideoBitrateOnFly(bitrate: Int) { videoBitrate = bitrate }

    fun release() {
        stopPreview()
        videoPrepared = false
        audioPrepared = false
    }

    private fun open(url: String) = thread(name = "rtmp-client") {
        val s = Socket()
        try {
            val uri = URI(url)
            s.connect(InetSocketAddress(uri.host, if (uri.port > 0) uri.port else 1935), 5_000)
            s.soTimeout = 1_000
            socket = s
            if (!isStreaming) { s.close(); return@thread }
            s.getOutputStream().write("${uri.path}\n".toByteArray())
            connectChecker.onConnectionSuccess()
            val chunk = ByteArray(1024)
            while (isStreaming && socket === s) {
                try {
                    if (s.getInputStream().read() < 0) throw IOException("connection closed by server")
                } catch (_: SocketTimeoutException) {}
                val start = System.nanoTime()
                s.getOutputStream().write(chunk)
                streamClient.congested = System.nanoTime() - start > 200_000_000
                connectChecker.onNewBitrate(videoBitrate.toLong())
            }
        } catch (e: Exception) {
            s.close()
            if (socket === s) socket = null
            if (isStreaming && socket == null) connectChecker.onConnectionFailed(e.message ?: e.toString())
        }
    }
}
