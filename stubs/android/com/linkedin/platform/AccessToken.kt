// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// An OAuth access token of a session.
package com.linkedin.platform

class AccessToken(val value: String)
