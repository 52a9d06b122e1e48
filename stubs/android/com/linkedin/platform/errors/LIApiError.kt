// Stand-in for the LinkedIn Mobile SDK (com.linkedin.platform), not the real SDK. A plain
// stand-in: there is no LinkedIn sign-in here, so there is never a valid session, and API calls
// report an error to their listener.
// The error an API call reports.
package com.linkedin.platform.errors

class LIApiError(message: String) : Exception(message)
