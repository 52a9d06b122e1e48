// Stand-in for the Google Places SDK (com.google.android.libraries.places), not the real SDK. A
// plain stand-in: there is no Places service here; initialize does nothing and findCurrentPlace
// succeeds with no place likelihoods.
package com.google.android.libraries.places.api.net

import com.google.android.libraries.places.api.model.Place

class FindCurrentPlaceRequest private constructor(val placeFields: List<Place.Field>) {
    companion object {
        @JvmStatic
        fun newInstance(placeFields: List<Place.Field>) = FindCurrentPlaceRequest(placeFields)
    }
}
