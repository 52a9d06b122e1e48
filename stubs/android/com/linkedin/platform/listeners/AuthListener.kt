// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// Receives the outcome of a sign-in.
package com.linkedin.platform.listeners

import com.linkedin.platform.errors.LIAuthError

interface AuthListener {
    fun onAuthSuccess()
    fun onAuthError(error: LIAuthError)
}
