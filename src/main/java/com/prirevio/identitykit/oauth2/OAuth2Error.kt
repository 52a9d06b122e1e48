package com.prirevio.identitykit.oauth2

import com.prirevio.identitykit.network.NetworkResponse

/**
 * The error codes a token endpoint returns in "error" (RFC 6749 §5.2), named exactly as sent so
 * that a reply's code maps by name; plus invalid_token_response, set by the client for a reply
 * that breaks the spec.
 */
enum class OAuth2Error(override val message: String) : Error {
    invalid_request("The request is missing a parameter, repeats one or is otherwise malformed."),
    invalid_client("Client authentication failed."),
    invalid_grant("The grant or refresh token is invalid, expired, revoked or issued to another client."),
    unauthorized_client("The client may not use this grant type."),
    unsupported_grant_type("The server does not support this grant type."),
    invalid_scope("The requested scope is invalid, unknown or exceeds what was granted."),
    invalid_token_response("The token response does not follow the spec.")
}

/**
 * The OAuth2Error that a 4xx reply's "error" field names, or the reply's own error when the field
 * is missing or names a code outside the list.
 */
internal fun NetworkResponse.oauth2Error(): Error? {
    val code = json?.optString("error")
    return OAuth2Error.values().firstOrNull { it.name == code } ?: error
}
