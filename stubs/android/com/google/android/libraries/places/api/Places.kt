// Stand-in for the Google Places SDK (com.google.android.libraries.places), not the real SDK. A
// plain stand-in: there is no Places service here; initialize does nothing and findCurrentPlace
// succeeds with no place likelihoods.
package com.google.android.libraries.places.api

import android.content.Context
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.android.libraries.places.api.net.StandInPlacesClient

object Places {

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun initialize(context: Context, apiKey: String) = Unit

    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun createClient(context: Context): PlacesClient = StandInPlacesClient()
}
