package com.prirevio.identitykit.oauth2

/**
 * represents an error related to OAuth2 flow
 */
interface Error {
    /**
     * Human-readable description of what went wrong.
     */
    val message: String
}
