package com.vellefen.sporliolive.stream

/** Target encode resolution + video bitrate (bps) for a quality tier. */
enum class StreamQuality(val width: Int, val height: Int, val bitRate: Int) {
    ULTRA(1920, 1080, 4_500_000),
    HIGH(1280, 720, 2_500_000),
    MEDIUM(960, 540, 2_000_000),
    /**
     * 854 is 480 × 16/9 (853.3) rounded up, keeping this tier near 16:9.
     */
    LOW(854, 480, 1_200_000);

}
