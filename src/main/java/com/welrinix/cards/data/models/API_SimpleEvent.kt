/*
 * Describes an event; startDate, timeZoneCode and organizerId have no defaults, so every caller
 * must pass them.
 */
package com.welrinix.cards.data.models

data class API_SimpleEvent(
    var id: Int = 0,
    var title: String? = null,
    var description: String? = null,
    var logo: String? = null,
    var startDate: String,
    var startTime: String? = null,
    var endTime: String? = null,
    var timeZoneCode: String,
    var organizerId: Int,
    var address: API_PostalAddress? = null,
    var published: Boolean = false
)
