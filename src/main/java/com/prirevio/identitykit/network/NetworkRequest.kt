package com.prirevio.identitykit.network

import java.util.HashMap

/**
 * An HTTP request: method, absolute URL, header fields and the raw body.
 */
class NetworkRequest(val method: String,
                     val url: String,
                     val headers: HashMap<String, String>,
                     val body: ByteArray)
