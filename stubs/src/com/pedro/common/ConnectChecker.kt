// Stand-in for the RootEncoder streaming library (no registry serves it); see README.
package com.pedro.common

/** Connection events of a stream client, called from the client's own thread. */
interface ConnectChecker {
    fun onConnectionStarted(url: String)
    fun onConnectionSuccess()
    fun onConnectionFailed(reason: String)
    fun onNewBitrate(bitrate: Long)
    fun onDisconnect()
    fun onAuthError()
    fun onAuthSuccess()
}
