/*
 * Rebuilds each outgoing OkHttp request with a Device header holding the current device token, and
 * adds a bearer Authorization header for hosts containing api.linkedin.com. A POST, PUT, PATCH or
 * DELETE that gets a 307 reply is rebuilt, keeping its method and body, and sent again to the
 * resolved location.
 */
package com.welrinix.cards.data.repository

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import timber.log.Timber

class AuthInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val requestBuilder = prepareStandardRequest(original)
        if (original.url().host().contains("api.linkedin.com")) {
            requestBuilder.addHeader("Authorization", "Bearer " + DataRepository.linkedinToken)
        }

        original.url().encodedPath().apply {
            if (this.endsWith("devices/token") && original.method() == "POST") {
                Timber.w("problem request")
                original.body()
            }
        }

        val response = chain.proceed(requestBuilder.build())
        if (response.code() == 307 && arrayOf("POST", "PUT", "PATCH", "DELETE").contains(original.method())) {
            Timber.w("Code: 307, redirect (url: ${original.url()} to ${response.header("location")})")
            // If the 307 reply has no location header or it does not resolve against the original
            // URL, the redirect response is returned unchanged.
            val location = response.header("location")?.let { original.url().resolve(it) } ?: return response
            response.close()
            val newRequest = prepareStandardRequest(original).url(location).build()
            return chain.proceed(newRequest)
        } else return response
    }

    /**
     * A missing device token is sent as a literal placeholder, so the Device header is always
     * present.
     */
    private fun prepareStandardRequest(original: Request) =
            original.newBuilder().headers(original.headers()).addHeader("Device", DeviceTokenManager.deviceToken ?: "<<null>>")
                    .method(original.method(), original.body())
}
