package com.prirevio.identitykit.authorization

import android.util.Base64
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.oauth2.Error
import com.prirevio.identitykit.oauth2.OAuth2Error
import java.net.URLEncoder
import java.util.HashMap

/**
 * Client authentication by HTTP Basic (RFC 6749 §2.3.1): id and secret are form-encoded, joined
 * by a colon and sent Base64-encoded in the Authorization header of a copy of the request.
 * A blank client id cannot authenticate and fails with invalid_client without touching the request.
 */
internal class BasicAuthorizer(val clientId: String,
                               val clientSecret: String) : Authorizer {

    override fun authorize(request: NetworkRequest, callback: (NetworkRequest, Error?) -> Unit) {
        if (clientId.isBlank()) {
            callback(request, OAuth2Error.invalid_client)
            return
        }
        val credentials = "${formEncode(clientId)}:${formEncode(clientSecret)}"
        val encoded = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val headers = HashMap(request.headers)
        headers["Authorization"] = "Basic $encoded"
        callback(NetworkRequest(request.method, request.url, headers, request.body), null)
    }

    private fun formEncode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
