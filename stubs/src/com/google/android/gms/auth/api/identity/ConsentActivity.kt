// Stand-in for Google's consent screen: agrees as soon as it is opened; see README.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.UUID

/** Records the user's consent and returns a newly generated access token. */
class ConsentActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val token = "ya29.standin-" + UUID.randomUUID()
        prefs(this).edit().putString(KEY_TOKEN, token).apply()
        setResult(RESULT_OK, Intent().putExtra(EXTRA_TOKEN, token))
        finish()
    }

    companion object {
        const val EXTRA_TOKEN = "accessToken"
        private const val KEY_TOKEN = "token"

        private fun prefs(context: Context) =
            context.getSharedPreferences("gms_identity_standin", Context.MODE_PRIVATE)

        fun grantedToken(context: Context): String? = prefs(context).getString(KEY_TOKEN, null)
    }
}
