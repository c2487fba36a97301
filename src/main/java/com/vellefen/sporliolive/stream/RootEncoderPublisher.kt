/*
 * Publishes camera and microphone through a GenericStream to an RTMP endpoint, shows the camera on
 * an OpenGlView preview, and draws a scoreboard bitmap over the video as a GL filter. The encoder
 * must be prepared before preview or streaming can start; ensurePrepared runs once per
 * configuration and is called from surface creation, startPreview, connect and setVideoQuality.
 * The scoreboard filter is attached only once preview is running and a bitmap has been set, and
 * filterAdded records that. Connection callbacks become listener statuses, with intendedLive
 * choosing between retry and ERROR. Quality changes made while streaming wait in pendingQuality
 * until the next connect.
 */
package com.vellefen.sporliolive.stream

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import android.view.SurfaceHolder
import android.view.View
import com.pedro.common.ConnectChecker
import com.pedro.common.VideoCodec
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.video.Camera2Source
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.library.generic.GenericStream
import com.pedro.library.util.BitrateAdapter
import com.pedro.library.view.OpenGlView

/**
 * [RtmpPublisher] 의 rtmp-rtsp-stream-client(RootEncoder) 구현.
 *
 * - GenericStream (Camera2 + 마이크 소스) 로 카메라/마이크 캡처
 * - 프리뷰는 OpenGlView 사용
 * - 스코어보드 PNG 는 ImageObjectFilterRender 로 화면 상단에 합성 송출
 * - 자동 재연결: ConnectChecker.onConnectionFailed → streamClient.reTry()
 */
class RootEncoderPublisher(private val context: Context) : RtmpPublisher {

    companion object {
        private const val TAG = "RootEncoderPublisher"
        /**
         * The retry budget is reset on every connect and every successful connection, so it limits
         * consecutive failed retries.
         */
        private const val RETRIES = 10
    }

    /**
     * The LOW preset is the starting configuration; setVideoQuality can replace it, or
     * ensurePrepared can downgrade to the HIGH preset.
     */
    private var vWidth = StreamQuality.LOW.width
    private var vHeight = StreamQuality.LOW.height
    private var vBitRate = StreamQuality.LOW.bitRate
    private val fps = 30

    private var openGlView: OpenGlView? = null
    private var prepared = false
    private var filterAdded = false
    private var intendedLive = false
    /**
     * Holds width, height and bitRate in that order; connect applies it through setVideoQuality,
     * which clears it.
     */
    private var pendingQuality: Triple<Int, Int, Int>? = null // set while streaming
    private var listener: RtmpPublisher.Listener? = null

    // ---------- ConnectChecker ----------

    private val connectChecker: ConnectChecker = object : ConnectChecker {
        override fun onConnectionStarted(url: String) {}

        // Restores the retry budget and restarts adaptation with the current vBitRate as ceiling;
        // clearing filterAdded makes the next scoreboard update call setFilter again.
        override fun onConnectionSuccess() {
            stream.streamClient.setReTries(RETRIES)
            bitrateAdapter.reset()
            bitrateAdapter.setMaxBitrate(vBitRate)
            filterAdded = false
            listener?.onStatus(RtmpPublisher.Status.LIVE)
        }

        override fun onConnectionFailed(reason: String) {
            // 자동 재연결: 의도적 송출이면 5초 후 재시도
            if (intendedLive && stream.streamClient.reTry(5_000, reason, null)) {
                Log.w(TAG, "연결 실패, 재연결 시도: $reason")
                listener?.onStatus(RtmpPublisher.Status.RECONNECTING)
            } else {
                Log.e(TAG, "연결 실패(재연결 종료): $reason")
                listener?.onStatus(RtmpPublisher.Status.ERROR)
            }
        }

        override fun onDisconnect() {
            // During an intended session a disconnect is left to the failure path, so the status
            // stays RECONNECTING or ERROR rather than IDLE.
            if (!intendedLive) listener?.onStatus(RtmpPublisher.Status.IDLE)
        }

        override fun onAuthError() {
            Log.e(TAG, "auth error")
            listener?.onStatus(RtmpPublisher.Status.ERROR)
        }

        override fun onAuthSuccess() = Unit

        override fun onNewBitrate(bitrate: Long) {
            // Bitrate changes from the adapter go to the encoder through the setVideoBitrateOnFly
            // callback, capped by setMaxBitrate.
            bitrateAdapter.adaptBitrate(bitrate, stream.streamClient.hasCongestion())
            listener?.onBitrate(bitrate)
        }
    }

    /**
     * stream and bitrateAdapter are declared after connectChecker, whose callbacks only read them
     * once the connection is running, after construction has finished.
     */
    private val stream = GenericStream(context, connectChecker).apply {
        // 기기 회전 자동 처리
        glInterface.autoHandleOrientation = true
        setVideoCodec(VideoCodec.H264)
    }

    private val bitrateAdapter = BitrateAdapter { bitrate -> stream.setVideoBitrateOnFly(bitrate) }
        .apply { setMaxBitrate(vBitRate) }

    // 스코어보드 오버레이 (PNG 를 화면 상단에 합성)
    private val scoreboard = ImageObjectFilterRender()
    private var scoreboardReady = false
    private var scoreboardScale = 1.0f // 기준 크기 대비 추가 배율
    private var lastBoardW = 760 // setScoreboardBitmap 에서 갱신
    private var lastBoardH = 150

    // ---------- 프리뷰 ----------

    override fun createPreviewView(): View {
        val view = OpenGlView(context)
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Prepare comes before preview, and the filter comes after it, because
                // ensureFilterAdded needs isOnPreview to be true.
                ensurePrepared()
                startPreviewIfPossible()
                ensureFilterAdded()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
                // GL 뷰 크기를 프리뷰 해상도로 그대로 따라간다.
                stream.glInterface.setPreviewResolution(w, h)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (stream.isOnPreview) stream.stopPreview()
            }
        })
        // 핀치 줌 (GL 미리보기 → 카메라 줌, Camera2 소스)
        view.setOnTouchListener { _, event ->
            (stream.videoSource as? Camera2Source)?.setZoom(event)
            // Returning true consumes every touch on the preview, so pinch events always reach the
            // zoom handler.
            true
        }
        openGlView = view
        return view
    }

    override fun startPreview(): Boolean {
        startPreviewIfPossible()
        ensureFilterAdded()
        // False while the surface is not yet valid; surfaceCreated starts the preview later in
        // that case.
        return stream.isOnPreview
    }

    private fun startPreviewIfPossible() {
        val gl = openGlView ?: return
        if (stream.isOnPreview) return
        // Surface 가 실제로 준비된 뒤에만 미리보기 시작
        val ready = gl.holder.surface?.isValid == true
        if (ready) {
            ensurePrepared()
            try {
                // Failures are only logged; callers learn the outcome from isOnPreview.
                stream.startPreview(gl)
            } catch (e: Exception) {
                Log.e(TAG, "startPreview 실패", e)
            }
        }
    }

    /**
     * 인코더 설정. 720p 초과 해상도로 prepare 실패 시 720p(2.5Mbps) 로 1회 강등.
     * bitrate 단위는 bps (bits/sec).
     */
    private fun ensurePrepared() {
        if (prepared) return
        prepared = tryPrepare(vWidth, vHeight, vBitRate)
        // Example: if a quality taller than the HIGH preset fails to prepare, the HIGH values are
        // set and prepare is tried once more; if that also fails, prepared stays false.
        if (!prepared && vHeight > StreamQuality.HIGH.height) {
            Log.w(TAG, "${vHeight}p prepare 실패 → 720p 자동 강등")
            vWidth = StreamQuality.HIGH.width; vHeight = StreamQuality.HIGH.height; vBitRate = StreamQuality.HIGH.bitRate
            prepared = tryPrepare(vWidth, vHeight, vBitRate)
            // Lowers the adapter ceiling so it does not push bitrate back above the downgraded
            // value.
            if (prepared) bitrateAdapter.setMaxBitrate(vBitRate)
        }
        Log.i(TAG, "prepare=$prepared ${vWidth}x$vHeight@$fps ${vBitRate}bps")
    }

    private fun tryPrepare(w: Int, h: Int, br: Int): Boolean = try {
        // Both video and audio must succeed; audio is 44100 Hz, non-stereo, 96000 bps. Only
        // IllegalArgumentException is caught; other exceptions reach the caller.
        stream.prepareVideo(w, h, br, fps) && stream.prepareAudio(44100, false, 96000)
    } catch (e: IllegalArgumentException) {
        Log.e(TAG, "prepare 실패 ${w}x$h", e)
        false
    }

    // ---------- 송출 ----------

    override fun connect(rtmpUrl: String, streamKey: String) {
        // Nothing is streaming here, so setVideoQuality applies the parked values at once.
        pendingQuality?.let { (w, h, br) -> setVideoQuality(w, h, br) }
        ensurePrepared()
        // A failed prepare reports ERROR and leaves intendedLive unchanged, so no retry follows.
        if (!prepared) {
            listener?.onStatus(RtmpPublisher.Status.ERROR)
            return
        }
        intendedLive = true
        // The base URL and key are joined with one slash: "X" and "K" give "X/K".
        val url = "$rtmpUrl/$streamKey"
        // 스트림 키는 길이만 로그. 키 전체 노출 금지.
        Log.i(TAG, "startStream ${rtmpUrl}/<key len=${streamKey.length}>")
        listener?.onStatus(RtmpPublisher.Status.CONNECTING)
        stream.streamClient.setReTries(RETRIES)
        // If already streaming, only the status and retry budget are refreshed.
        if (!stream.isStreaming) stream.startStream(url)
    }

    override fun stop() {
        intendedLive = false // 의도적 종료 → 자동 재연결 금지
        if (stream.isStreaming) stream.stopStream()
        // IDLE is sent even when nothing was streaming.
        listener?.onStatus(RtmpPublisher.Status.IDLE)
    }

    override fun dispose() {
        intendedLive = false
        try {
            if (stream.isStreaming) stream.stopStream()
            if (stream.isOnPreview) stream.stopPreview()
            // Release runs after stream and preview stop; any failure along the way is logged and
            // swallowed.
            stream.release()
        } catch (e: Exception) {
            Log.e(TAG, "dispose", e)
        }
    }

    // ---------- 스코어보드 ----------

    override fun setScoreboardBitmap(bitmap: Bitmap) {
        scoreboard.setImage(bitmap)
        lastBoardW = bitmap.width
        lastBoardH = bitmap.height
        scoreboardReady = true
        // A new bitmap may change size, so an attached filter is rescaled; otherwise attaching is
        // attempted.
        if (filterAdded) applyScoreboardScale() else ensureFilterAdded()
    }

    override fun setScoreboardScale(factor: Float) {
        scoreboardScale = factor
        // The factor is kept even when the filter is not attached and takes effect when
        // ensureFilterAdded runs.
        if (filterAdded) applyScoreboardScale()
    }

    private fun ensureFilterAdded() {
        // Attaches only once: a bitmap must exist and preview must be running.
        if (filterAdded || !scoreboardReady || !stream.isOnPreview) return
        try {
            stream.glInterface.setFilter(scoreboard)
            applyScoreboardScale()
            filterAdded = true
        } catch (e: Exception) {
            Log.e(TAG, "오버레이 추가 실패", e)
        }
    }

    /**
     * 스코어보드 크기: 비트맵 픽셀 크기를 영상 해상도 대비 % 로 환산한 뒤 [scoreboardScale] 을 곱한다.
     * 위치는 항상 상단 중앙.
     */
    private fun applyScoreboardScale() {
        // Example: a 760x150 bitmap on 1280x720 at scale 1.0 gives 760*100/1280 = 59.375 percent
        // wide and 150*100/720 ≈ 20.83 percent high.
        val wPct = lastBoardW * 100f / vWidth * scoreboardScale
        val hPct = lastBoardH * 100f / vHeight * scoreboardScale
        scoreboard.setScale(wPct, hPct)
        scoreboard.setPosition(TranslateTo.TOP) // 항상 상단 중앙
    }

    // ---------- 화질 ----------

    override fun setVideoQuality(width: Int, height: Int, bitRate: Int) {
        // While streaming, the running encoder keeps its settings, and so do the overlay sizing and
        // the max bitrate. The new values are kept and applied by the next connect.
        if (stream.isStreaming) { pendingQuality = Triple(width, height, bitRate); return }
        // Applying directly drops any values parked earlier.
        pendingQuality = null
        vWidth = width
        vHeight = height
        vBitRate = bitRate
        // 인코더 해상도를 바꿨으면 다시 prepare 하고, 프리뷰 중이었다면 프리뷰와 필터를 다시 붙인다.
        val wasPreviewing = stream.isOnPreview
        // Clearing prepared forces ensurePrepared to reconfigure the encoder with the new values.
        prepared = false
        try {
            if (wasPreviewing) stream.stopPreview()
            ensurePrepared()
            if (wasPreviewing) {
                // Restarting preview drops the attached filter, so the flag is cleared and
                // ensureFilterAdded attaches it again.
                filterAdded = false
                startPreviewIfPossible()
                ensureFilterAdded()
            }
        } catch (e: Exception) {
            Log.e(TAG, "화질 변경 실패", e)
        }
    }

    /**
     * Does nothing unless the video source is a Camera2Source.
     */
    override fun switchCamera() {
        (stream.videoSource as? Camera2Source)?.switchCamera()
    }

    override fun setMicMuted(muted: Boolean) {
        (stream.audioSource as? MicrophoneSource)?.let {
            // Does nothing unless the audio source is a MicrophoneSource.
            if (muted) it.mute() else it.unMute()
        }
    }

    override fun setListener(listener: RtmpPublisher.Listener) {
        // Only one listener is held; each call replaces the previous one.
        this.listener = listener
    }
}
