// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// LISessionManager holds the (always invalid) session; clearSession forgets its token.
package com.linkedin.platform

import android.content.Context

class LISessionManager private constructor() {
    var session: LISession = LISession(null)
        private set

    fun clearSession() {
        session = LISession(null)
    }

    companion object {
        private val instance = LISessionManager()

        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun getInstance(context: Context): LISessionManager = instance
    }
}
