/*
 * Key names under which identity-kit token values are stored.
 */
package com.prirevio.identitykit.storage

internal const val REFRESH_TOKEN = "refresh_token"
internal const val SCOPE = "scope"
