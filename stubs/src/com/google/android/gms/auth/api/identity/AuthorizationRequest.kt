// Stand-in for Google's sign-in (authorization) client, which needs Google Play services and
// Google's servers; see README.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

/** The scopes an app asks the user to grant. */
class AuthorizationRequest private constructor(private val requestedScopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(scopes: List<Scope>) = apply { this.scopes = scopes }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
