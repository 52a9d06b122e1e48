package com.welrinix.cards.data.models

/**
 * url is a server path or URL, or a local file path while the upload is pending. rotation, when
 * set, is 1 (90° clockwise), 2 (270° clockwise) or 3 (180°).
 */
class API_Media(
    var url: String? = null,
    var rotation: Int? = null
)
