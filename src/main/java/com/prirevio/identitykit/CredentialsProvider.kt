package com.prirevio.identitykit

/**
 * Supplies the resource owner's credentials for the password grant. Implemented by the caller,
 * e.g. from a login form; the callback may be called later, once the user has typed them.
 */
interface CredentialsProvider {
    /**
     * Hands the username and password to the callback.
     */
    fun provideCredentials(callback: (username: String, password: String) -> Unit)
}
