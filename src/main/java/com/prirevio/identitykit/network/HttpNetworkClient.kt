package com.prirevio.identitykit.network

import com.prirevio.identitykit.oauth2.Error
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * NetworkClient over HttpURLConnection. Blocking: the callback runs on the calling thread once the
 * reply is read, so call it off the main thread. A body without a Content-Type is sent as form
 * data, which is what the flows build. The error is set for a non-2xx status, a reply that is not
 * a JSON object, or an I/O failure (statusCode then stays 0).
 */
internal class HttpNetworkClient(val timeoutMillis: Int = 15_000) : NetworkClient {

    override fun execute(request: NetworkRequest, callback: (NetworkResponse) -> Unit) {
        val response = NetworkResponse()
        try {
            val connection = URL(request.url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = request.method
                connection.connectTimeout = timeoutMillis
                connection.readTimeout = timeoutMillis
                request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (request.body.isNotEmpty()) {
                    if (connection.getRequestProperty("Content-Type") == null) {
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    }
                    connection.doOutput = true
                    connection.outputStream.use { it.write(request.body) }
                }
                response.statusCode = connection.responseCode
                val stream = if (response.statusCode >= 400) connection.errorStream else connection.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                response.json = parseObject(text)
                if (response.statusCode !in 200..299) {
                    response.error = HttpError("HTTP ${response.statusCode} from ${request.url}")
                } else if (response.json == null) {
                    response.error = HttpError("reply from ${request.url} is not a JSON object")
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            response.error = HttpError("${request.method} ${request.url} failed: $e")
        }
        callback(response)
    }

    private fun parseObject(text: String): JSONObject? =
        try {
            JSONObject(text)
        } catch (e: JSONException) {
            null
        }
}

/**
 * A transport failure, as opposed to an error code named by the server.
 */
internal class HttpError(override val message: String) : Error
