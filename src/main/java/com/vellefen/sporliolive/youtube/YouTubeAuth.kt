/*
 * Requests the two YouTube OAuth scopes from the Google Identity Services authorization client and
 * keeps the resulting access token. authorize parks its callback in pending; when Google needs
 * consent it launches the consent intent through the activity-result launcher, whose handler reads
 * the token and calls finish. Otherwise it takes the token straight from the result.
 * restoreSilently sends the same request but never launches UI. Because registerForActivityResult
 * runs as a field initializer, an instance must be built before the activity is started.
 */
package com.vellefen.sporliolive.youtube

import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope

/**
 * Google Identity Services authorization for the YouTube scopes.
 *
 * Flow: authorize() requests the scopes; if Google needs user consent, the
 * consent UI is launched and the token is taken from its result.
 */
class YouTubeAuth(private val activity: ComponentActivity) {

    companion object {
        private const val SCOPE_YOUTUBE = "https://www.googleapis.com/auth/youtube"
        private const val SCOPE_YOUTUBE_FORCE_SSL =
            "https://www.googleapis.com/auth/youtube.force-ssl"
    }

    /**
     * Written by both flows and by the launcher result, which can set it back to null, turning
     * isConnected false.
     */
    var accessToken: String? = null
        private set

    val isConnected: Boolean get() = accessToken != null

    /**
     * Holds a single callback, so a second authorize call before the first completes replaces it
     * and the earlier caller is never answered.
     */
    private var pending: ((String?) -> Unit)? = null

    private val launcher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        val token = try {
            Identity.getAuthorizationClient(activity)
                .getAuthorizationResultFromIntent(result.data).accessToken
        } catch (e: Exception) { null }
        accessToken = token
        finish(token)
    }

    fun authorize(callback: (String?) -> Unit) {
        pending = callback
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE_YOUTUBE), Scope(SCOPE_YOUTUBE_FORCE_SSL)))
            .build()
        Identity.getAuthorizationClient(activity).authorize(request)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    // If a resolution is reported but no pending intent is present, control falls
                    // through and uses result.accessToken directly.
                    result.pendingIntent?.let {
                        launcher.launch(IntentSenderRequest.Builder(it.intentSender).build())
                        // This leaves only the listener lambda; the callback is answered later by
                        // the launcher's handler.
                        return@addOnSuccessListener
                    }
                }
                accessToken = result.accessToken
                finish(accessToken)
            }
            .addOnFailureListener { finish(null) }
    }

    /**
     * Silent check only — never opens UI. Reports false when consent would be needed.
     */
    fun restoreSilently(callback: (Boolean) -> Unit) {
        val request = AuthorizationRequest.builder()
            .setRequestedScopes(listOf(Scope(SCOPE_YOUTUBE), Scope(SCOPE_YOUTUBE_FORCE_SSL)))
            .build()
        Identity.getAuthorizationClient(activity).authorize(request)
            .addOnSuccessListener { result ->
                if (result.hasResolution()) {
                    // A token already held is left in place here.
                    callback(false)
                    return@addOnSuccessListener
                }
                accessToken = result.accessToken
                callback(accessToken != null)
            }
            .addOnFailureListener { callback(false) }
    }

    private fun finish(token: String?) {
        // Clearing pending before invoking means each stored callback runs at most once, and a new
        // authorize started inside it is not wiped.
        val cb = pending ?: return
        pending = null
        cb(token)
    }
}
