package com.prirevio.identitykit.authorization

import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.oauth2.Error

/**
 * Adds client authentication to a request before it is sent.
 */
interface Authorizer {
    /**
     * Hands the request to send to the callback, or the original request with an error; on an
     * error the request is not sent.
     */
    fun authorize(request: NetworkRequest, callback: (NetworkRequest, Error?) -> Unit)
}
