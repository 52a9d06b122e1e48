/*
 * An id paired with its media, and a Gson converter that turns an array of such items into one
 * JSON string and back.
 */
package com.welrinix.cards.data.models

import com.google.gson.Gson

class API_MediaItem(
    var id: Int = 0,
    var media: API_Media? = null
) {

    class Converter {

        fun toString(media: Array<API_MediaItem>?): String? {
            return Gson().toJson(media)
        }

        fun fromString(string: String?): Array<API_MediaItem>? {
            return Gson().fromJson(string, Array<API_MediaItem>::class.java)
        }
    }
}
