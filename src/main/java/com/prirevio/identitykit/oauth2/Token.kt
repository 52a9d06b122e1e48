package com.prirevio.identitykit.oauth2

/**
 * Model class holding information about the token
 */
data class Token(val accessToken: String,
                 val tokenType: String,
                 val expiresIn: Long,
                 val refreshToken: String?,
                 val scope: String?)
