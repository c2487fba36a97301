// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.encoder.input.sources.audio

/** The microphone: only its muted state. */
class MicrophoneSource {
    var isMuted = false; private set

    fun mute() { isMuted = true }

    fun unMute() { isMuted = false }
}
