// Stand-in for the Google Places SDK (com.google.android.libraries.places), not the real SDK. A
// plain stand-in: there is no Places service here; initialize does nothing and findCurrentPlace
// succeeds with no place likelihoods.
package com.google.android.libraries.places.api.net

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface PlacesClient {
    fun findCurrentPlace(request: FindCurrentPlaceRequest): Task<FindCurrentPlaceResponse>
}

internal class StandInPlacesClient : PlacesClient {
    override fun findCurrentPlace(request: FindCurrentPlaceRequest): Task<FindCurrentPlaceResponse> =
        Tasks.forResult(FindCurrentPlaceResponse(emptyList()))
}
