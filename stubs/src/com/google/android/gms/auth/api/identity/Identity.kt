// Stand-in for Google's sign-in (authorization) client, which needs Google Play services and
// Google's servers; see README.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic fun getAuthorizationClient(activity: Activity) = AuthorizationClient(activity)
}

/**
 * Answers as the service does for one account on this phone: until the user has agreed once on
 * [ConsentActivity], authorize gives a resolution that opens it; afterwards it gives the token.
 */
class AuthorizationClient(private val context: Context) {

    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> {
        val token = ConsentActivity.grantedToken(context)
        if (token != null) return Tasks.forResult(AuthorizationResult(token, null))
        val consent = Intent(context, ConsentActivity::class.java)
        return Tasks.forResult(AuthorizationResult(null,
            PendingIntent.getActivity(context, 0, consent, PendingIntent.FLAG_IMMUTABLE)))
    }

    /** The token the consent screen returned; a cancelled consent throws. */
    fun getAuthorizationResultFromIntent(intent: Intent?): AuthorizationResult {
        val token = intent?.getStringExtra(ConsentActivity.EXTRA_TOKEN)
            ?: throw ApiException(Status(CommonStatusCodes.CANCELED))
        return AuthorizationResult(token, null)
    }
}
