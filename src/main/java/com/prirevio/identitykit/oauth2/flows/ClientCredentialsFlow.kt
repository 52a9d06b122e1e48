/*
 * Obtains a token with the client credentials grant. A UTF-8 form body is posted to the token
 * endpoint through authorizeAndPerform, and the reply is checked before it reaches the caller. The
 * check only adds an error and never withholds the callback, which always receives the same
 * response object.
 */
package com.prirevio.identitykit.oauth2.flows

import android.net.Uri
import com.prirevio.identitykit.authorization.Authorizer
import com.prirevio.identitykit.network.NetworkClient
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.network.NetworkResponse
import com.prirevio.identitykit.oauth2.OAuth2Error
import java.nio.charset.Charset
import java.util.HashMap

internal class ClientCredentialsFlow(val tokenEndPoint: String,
                                     val scope : String,
                                     val authorizer: Authorizer,
                                     val networkClient: NetworkClient) : AuthorizationFlow {

    override fun authenticate(callback: (NetworkResponse) -> Unit) {
        // The scope is percent-encoded so that spaces and reserved characters stay inside one form
        // field.
        val safeScope = Uri.encode(scope)
        val request = NetworkRequest("POST",
        tokenEndPoint,
        HashMap(),
        "grant_type=client_credentials&scope=${safeScope}".toByteArray(Charset.forName("UTF-8")))

        authorizeAndPerform(request, authorizer, networkClient) {
            validateResponse(it, callback)
        }

    }

    private fun validateResponse(networkResponse: NetworkResponse, callback: (NetworkResponse) -> Unit) {
        if (networkResponse.json != null) {
            val token = networkResponse.json?.optString("refresh_token", null)
            // a client credentials response containing a refresh token is against the spec
            if (token != null) {
                // The JSON stays on the response, so callers must inspect the error to notice the
                // rejection.
                networkResponse.error = OAuth2Error.invalid_token_response
            }
        }
        callback(networkResponse)
    }



}
