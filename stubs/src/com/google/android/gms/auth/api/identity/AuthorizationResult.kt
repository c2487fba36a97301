// Stand-in for Google's sign-in (authorization) client, which needs Google Play services and
// Google's servers; see README.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

/** Either an access token, or the consent screen to show first (the resolution). */
class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}
