/*
 * A location tag's text with an optional geo point, and a Gson converter that turns the whole
 * location into one JSON string and back, making a new Gson for each call.
 */
package com.welrinix.cards.data.models

import com.google.gson.Gson

class API_Location(
    description: String? = null,
    var geoPoint: API_GeoPoint? = null
) {

    /**
     * The location tag's text; a missing one is kept as "".
     */
    var description: String = description ?: ""

    class Converter {

        fun toString(location: API_Location?): String? {
            return Gson().toJson(location)
        }

        fun fromString(string: String?): API_Location? {
            return Gson().fromJson(string, API_Location::class.java)
        }
    }
}
