/*
 * Carries the access_token and expires_in values, both nullable.
 */
package com.welrinix.cards.data.models

class Linkedin_TokenResponse(
    val access_token: String?,
    val expires_in: Int?
)
