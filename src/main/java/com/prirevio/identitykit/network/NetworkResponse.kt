package com.prirevio.identitykit.network

import com.prirevio.identitykit.oauth2.Error
import org.json.JSONObject

/**
 * What came back: HTTP status (0 if none arrived), the reply parsed as a JSON object (null if it
 * was not one) and an error, if any. Flows may replace the error, so the fields are mutable.
 */
class NetworkResponse {
    var statusCode: Int = 0
    var json: JSONObject? = null
    var error: Error? = null
}
