// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// A session is valid only with an access token, which this stand-in never obtains.
package com.linkedin.platform

class LISession(val accessToken: AccessToken?) {
    val isValid: Boolean
        get() = accessToken != null
}
