// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// The error a sign-in reports; toString() names its code and describes it.
package com.linkedin.platform.errors

class LIAuthError(private val code: String, private val description: String) {
    override fun toString(): String = "$code: $description"
}
