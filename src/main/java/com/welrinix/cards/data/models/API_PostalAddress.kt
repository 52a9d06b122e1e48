package com.welrinix.cards.data.models

import com.google.gson.Gson

class API_PostalAddress(
    var line1: String? = null,
    var line2: String? = null,
    var city: String? = null,
    var state: String? = null,
    var postalCode: String? = null,
    var country: String? = null
) {

    /**
     * "City, State" from the parts that are set; null when neither is.
     */
    fun cityState(): String? {
        return listOf(city, state)
            .filter { !it.isNullOrBlank() }
            .joinToString(", ")
            .takeIf { it.isNotEmpty() }
    }

    /**
     * The address on one line: the parts that are set, joined with ", ". Empty when none is set.
     */
    override fun toString(): String {
        return listOf(line1, line2, city, state, postalCode, country)
            .filter { !it.isNullOrBlank() }
            .joinToString(", ")
    }

    class Converter {

        fun toString(address: API_PostalAddress?): String? {
            return Gson().toJson(address)
        }

        fun fromString(string: String?): API_PostalAddress? {
            return Gson().fromJson(string, API_PostalAddress::class.java)
        }
    }
}
