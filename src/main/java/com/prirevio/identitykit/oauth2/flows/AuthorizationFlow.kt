package com.prirevio.identitykit.oauth2.flows

import com.prirevio.identitykit.authorization.Authorizer
import com.prirevio.identitykit.network.NetworkClient
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.network.NetworkResponse
import com.prirevio.identitykit.oauth2.Error
import com.prirevio.identitykit.oauth2.oauth2Error

/**
 * Protocol representing an OAuth2 authentication flow
 */
interface AuthorizationFlow {
    /**
     * Attempts to perform an authentication.
     * @param callback callback will be executed after server response is received or in case of permanent error
     */
    fun authenticate(callback: (NetworkResponse) -> Unit)
}

/**
 * An authorizer error skips the network call and is delivered inside an otherwise empty
 * NetworkResponse. A 4xx reply is replaced by a new response carrying only the OAuth2Error named
 * by the body's error field, or the transport error when it names none; other replies pass through
 * unchanged.
 */
fun authorizeAndPerform(request: NetworkRequest, authorizer: Authorizer, networkClient: NetworkClient, callback: (NetworkResponse) -> Unit) {
    authorizer.authorize(request) { pRequest: NetworkRequest, pError: Error? ->
        if (pError == null) {
            networkClient.execute(pRequest) { response: NetworkResponse ->
                if (response.statusCode in 400..499) {
                    val networkResponse = NetworkResponse()
                    networkResponse.error = response.oauth2Error()
                    callback(networkResponse)
                } else {
                    callback(response)
                }
            }
        } else {
            val networkResponse = NetworkResponse()
            networkResponse.error = pError
            callback(networkResponse)
        }
    }
}
