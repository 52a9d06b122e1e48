package com.welrinix.cards.data.models

/**
 * lastRating is 0..1, or null when the item was not rated.
 */
class API_RatingInfo(
    var itemId: Int = 0,
    var lastRating: Float? = null,
    var checkedIn: Boolean = false
)
