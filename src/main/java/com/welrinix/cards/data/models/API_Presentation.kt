/*
 * A presentation's id, title, description, image and its speakers as cards.
 */
package com.welrinix.cards.data.models

data class API_Presentation(
    val id: Int = 0,
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val speakers: Array<API_Card> = emptyArray()
)
