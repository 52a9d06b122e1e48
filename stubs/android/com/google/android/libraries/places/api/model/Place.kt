// Stand-in for the Google Places SDK (com.google.android.libraries.places), not the real SDK. A
// plain stand-in: there is no Places service here; initialize does nothing and findCurrentPlace
// succeeds with no place likelihoods.
// latLng is a small class of this stand-in (play-services-maps, home of the real LatLng, is not
// in the build).
package com.google.android.libraries.places.api.model

class Place(val name: String?, val address: String?, val latLng: LatLng?) {

    enum class Field { NAME, ADDRESS }

    data class LatLng(val latitude: Double, val longitude: Double)
}
