/*
 * Refreshes an OAuth2 token. It builds a form-encoded refresh_token grant, has the authorizer
 * prepare the POST to the token endpoint, and runs it through the network client. The reply
 * becomes either a Token or an error: the callback receives a Token on success, otherwise null
 * with an error value.
 */
package com.prirevio.identitykit.oauth2

import android.net.Uri
import com.prirevio.identitykit.authorization.Authorizer
import com.prirevio.identitykit.network.NetworkClient
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.network.NetworkResponse
import java.nio.charset.Charset
import java.util.HashMap

internal class DefaultTokenRefresher(val tokenEndPoint: String,
                                     val networkClient: NetworkClient,
                                     val authorizer: Authorizer) : TokenRefresher {



    override fun refresh(refreshToken: String, scope: String?, callback: (Token?, Error?) -> Unit) {
        // The scope is appended only when one is given. It and the refresh token are
        // percent-encoded so that reserved characters cannot split the form fields.
        var scopeInfo = ""
        if (scope != null) {
            val encodedScope = Uri.encode(scope)
            scopeInfo = "&scope=${encodedScope}"
        }
        val body = "grant_type=refresh_token&refresh_token=${Uri.encode(refreshToken)}${scopeInfo}"
        val request = NetworkRequest("POST", tokenEndPoint, HashMap(), body.toByteArray(Charset.defaultCharset()))
        // Authorization comes first. An authorizer error ends the flow without any network call;
        // otherwise the request handed back by the authorizer is the one executed.
        val authorizedCallback: (NetworkRequest, Error?) -> Unit = { pRequest: NetworkRequest, pError: Error? ->
            val completionHandler: (NetworkResponse) -> Unit = { response: NetworkResponse ->
                val json = response.json
                if (response.json != null && (response.statusCode in 200..299)){
                    val accessToken = json?.optString("access_token", null)
                    val tokenType = json?.optString("token_type", null)
                    // expiresIn holds an absolute time in epoch seconds, so at 1000 s with
                    // expires_in 3600 it becomes 4600. A missing expires_in yields the current
                    // time.
                    val seconds = System.currentTimeMillis() / 1000
                    val expiresIn = seconds + (json?.optLong("expires_in") ?: 0)
                    val refreshToken = json?.optString("refresh_token", null)
                    val scope = json?.optString("scope", null)
                    // access_token and token_type are both required, while refresh_token and scope
                    // may be absent and stay null.
                    if (accessToken != null && tokenType != null) {
                        val token = Token(accessToken, tokenType, expiresIn, refreshToken, scope)
                        callback(token, null)
                    } else {
                        callback(null, OAuth2Error.invalid_token_response)
                    }
                } else if (response.statusCode in 400..499) {
                    callback(null, response.oauth2Error())
                } else {
                    callback(null, response.error)
                }
            }
            if (pError != null) {
                callback(null, pError)
            } else {
                networkClient.execute(pRequest, completionHandler)
            }
        }
        authorizer.authorize(request, authorizedCallback)
    }
}
