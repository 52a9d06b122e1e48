/*
 * A latitude and longitude pair as floats, both zero by default.
 */
package com.welrinix.cards.data.models

class API_GeoPoint(
    var lat: Float = 0f,
    var lng: Float = 0f
)
