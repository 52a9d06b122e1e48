// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// getRequest reports, on the main thread, that there is no valid session to make the call with.
package com.linkedin.platform

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.linkedin.platform.errors.LIApiError
import com.linkedin.platform.listeners.ApiListener

class APIHelper private constructor() {

    @Suppress("UNUSED_PARAMETER")
    fun getRequest(context: Context, url: String, listener: ApiListener) {
        val error = LIApiError("No valid LinkedIn session for GET $url")
        Handler(Looper.getMainLooper()).post { listener.onApiError(error) }
    }

    companion object {
        private val instance = APIHelper()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): APIHelper = instance
    }
}
