/*
 * Exchanges a refresh token, optionally with scope, for a Token via callback.
 */
package com.prirevio.identitykit.oauth2

interface TokenRefresher {
    fun refresh(refreshToken: String, scope: String?, callback: (Token?, Error?) -> Unit)
}
