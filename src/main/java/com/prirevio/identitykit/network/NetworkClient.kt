package com.prirevio.identitykit.network

/**
 * Sends requests; the flows talk to the token endpoint only through this.
 */
interface NetworkClient {
    /**
     * Performs the request and hands the response to the callback, also when it failed: the
     * response then carries an error.
     */
    fun execute(request: NetworkRequest, callback: (NetworkResponse) -> Unit)
}
