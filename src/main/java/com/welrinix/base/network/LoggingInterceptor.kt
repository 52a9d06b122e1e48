/*
 * OkHttp interceptor that, when production logging is on, writes each request and its response to
 * Timber under a shared sequence number. When logging is off, it passes the request through
 * unchanged after taking a number.
 */
package com.welrinix.base.network

import com.welrinix.cards.data.repository.DataRepository

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import okio.Buffer

import timber.log.Timber

class LoggingInterceptor: Interceptor {

    companion object {
        /**
         * Shared by all instances and incremented only inside a lock on the companion object, so
         * concurrent calls get distinct numbers.
         */
        var request_num = 0;
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request: okhttp3.Request = chain.request()
        val requestNumber = synchronized(LoggingInterceptor) { request_num++ }
        if (!DataRepository.isProductionLoggingTurnedOn) {
            return chain.proceed(request)
        }
        // Image bodies are logged by size only; other bodies go through printable.
        Timber.w(">>> #${requestNumber} : ${request.method()} ${request.url().encodedPath()} ${if (request.body()?.contentType()?.type()?.startsWith("image", ignoreCase = true) == true) "[[[ IMAGE DATA with size: ${request.body()?.contentLength()} ]]]" else (request.body()?.let { printable(it) } ?: "")}")
        val response = chain.proceed(request)
        val type = response.body()?.contentType()
        // bytes() consumes the response body, so it is rebuilt from the read bytes below.
        // Otherwise the caller would receive a body that was already read.
        val body = response.body()?.bytes()
        Timber.w("<<< #${requestNumber} : (${response.code()} ${response.message()}) ${body?.let { String(it, Charsets.UTF_8) } ?: ""}")
        return response.newBuilder().body(ResponseBody.create(type, body)).build()
    }

    private fun printable(body: RequestBody): String {
        // Multipart bodies are replaced by a placeholder; others are copied into a buffer and read
        // as UTF-8.
        if (body.contentType()?.type()?.startsWith("multipart") == true) {
            return "[[[ MULTIPART DATA ]]]"
        }
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }
}
