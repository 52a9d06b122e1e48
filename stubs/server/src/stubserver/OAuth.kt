// Stand-in OAuth2 token endpoint (not the real authorization server), for identitykit's flows.
// POST /oauth/token, form body, client authenticated by HTTP Basic (RFC 6749 §2.3.1); serves
// grant_type client_credentials, password and refresh_token (§4.4, §4.3, §6) and answers errors as
// in §5.2. All state is in memory and lost when the server stops.
package stubserver

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The one client the stand-in knows. */
const val OAUTH_CLIENT_ID = "identitykit-demo"
const val OAUTH_CLIENT_SECRET = "demo-secret"

/** Resource owners for grant_type=password: username to password. */
val OAUTH_USERS = mapOf("alice" to "wonderland", "bob" to "builder")

/** Scopes the stand-in grants; a request without scope gets OAUTH_DEFAULT_SCOPE. */
val OAUTH_SCOPES = setOf("read", "write")
const val OAUTH_DEFAULT_SCOPE = "read"

/** Lifetime of an access token in seconds, sent as expires_in. */
const val OAUTH_EXPIRES_IN = 3600L

/** What a refresh token stands for: who got it and with which scope. */
private class OAuthGrant(val clientId: String, val username: String, val scope: Set<String>)

/** A request the endpoint turns down: HTTP status and the §5.2 error code. */
private class OAuthFailure(val status: Int, val code: String, description: String) : Exception(description)

private val oauthGson = Gson()
private val oauthRefreshTokens = ConcurrentHashMap<String, OAuthGrant>()

fun registerOAuth(server: HttpServer) {
    server.createContext("/oauth/token") { exchange ->
        try {
            sendOAuthJson(exchange, 200, oauthTokenResponse(exchange))
        } catch (e: OAuthFailure) {
            if (e.code == "invalid_client") {
                exchange.responseHeaders.set("WWW-Authenticate", "Basic realm=\"stub\"")
            }
            sendOAuthJson(exchange, e.status, mapOf("error" to e.code, "error_description" to e.message))
        } catch (e: Exception) {
            sendOAuthJson(exchange, 500, mapOf("error" to "server_error", "error_description" to e.toString()))
        } finally {
            exchange.close()
        }
    }
}

private fun oauthTokenResponse(exchange: HttpExchange): Map<String, Any> {
    if (exchange.requestMethod != "POST") {
        throw OAuthFailure(405, "invalid_request", "the token endpoint takes POST only")
    }
    val contentType = exchange.requestHeaders.getFirst("Content-Type") ?: ""
    if (!contentType.startsWith("application/x-www-form-urlencoded")) {
        throw OAuthFailure(400, "invalid_request", "body must be application/x-www-form-urlencoded")
    }
    val clientId = authenticateOAuthClient(exchange.requestHeaders.getFirst("Authorization"))
    val form = parseOAuthForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    return when (val grantType = form["grant_type"]) {
        null -> throw OAuthFailure(400, "invalid_request", "grant_type is missing")
        "client_credentials" ->
            // §4.4.3: no refresh token for this grant
            issueTokens(grantedScope(form["scope"], OAUTH_SCOPES), withRefresh = null)
        "password" -> {
            val username = form["username"] ?: throw OAuthFailure(400, "invalid_request", "username is missing")
            val password = form["password"] ?: throw OAuthFailure(400, "invalid_request", "password is missing")
            if (OAUTH_USERS[username] != password) {
                throw OAuthFailure(400, "invalid_grant", "unknown user or wrong password")
            }
            val scope = grantedScope(form["scope"], OAUTH_SCOPES)
            issueTokens(scope, OAuthGrant(clientId, username, scope))
        }
        "refresh_token" -> {
            val token = form["refresh_token"] ?: throw OAuthFailure(400, "invalid_request", "refresh_token is missing")
            val grant = oauthRefreshTokens[token]
            if (grant == null || grant.clientId != clientId) {
                throw OAuthFailure(400, "invalid_grant", "unknown, used or foreign refresh token")
            }
            // §6: the scope may only narrow; omitted means as originally granted
            val scope = if (form["scope"].isNullOrBlank()) grant.scope else grantedScope(form["scope"], grant.scope)
            // rotation: the old refresh token is used up once a new one is issued
            if (oauthRefreshTokens.remove(token) == null) {
                throw OAuthFailure(400, "invalid_grant", "refresh token already used")
            }
            issueTokens(scope, OAuthGrant(clientId, grant.username, scope))
        }
        else -> throw OAuthFailure(400, "unsupported_grant_type", "grant_type $grantType is not supported")
    }
}

/** Returns the client id of a valid `Authorization: Basic` header, else fails with invalid_client (401). */
private fun authenticateOAuthClient(header: String?): String {
    val failure = OAuthFailure(401, "invalid_client", "client authentication failed")
    if (header == null || !header.startsWith("Basic ")) throw failure
    val decoded = try {
        String(Base64.getDecoder().decode(header.substring(6).trim()), Charsets.UTF_8)
    } catch (e: IllegalArgumentException) {
        throw failure
    }
    val colon = decoded.indexOf(':')
    if (colon < 0) throw failure
    val id = URLDecoder.decode(decoded.substring(0, colon), "UTF-8")
    val secret = URLDecoder.decode(decoded.substring(colon + 1), "UTF-8")
    if (id != OAUTH_CLIENT_ID || secret != OAUTH_CLIENT_SECRET) throw failure
    return id
}

/** Parses a form body; a parameter sent twice is invalid_request (§3.2). */
private fun parseOAuthForm(body: String): Map<String, String> {
    val form = HashMap<String, String>()
    for (pair in body.split('&')) {
        if (pair.isEmpty()) continue
        val eq = pair.indexOf('=')
        val name = URLDecoder.decode(if (eq < 0) pair else pair.substring(0, eq), "UTF-8")
        val value = if (eq < 0) "" else URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
        if (form.put(name, value) != null) {
            throw OAuthFailure(400, "invalid_request", "parameter $name is repeated")
        }
    }
    return form
}

/** The requested scope, space-separated, must lie within [allowed]; blank means the default. */
private fun grantedScope(requested: String?, allowed: Set<String>): Set<String> {
    if (requested.isNullOrBlank()) return setOf(OAUTH_DEFAULT_SCOPE)
    val scope = requested.trim().split(Regex(" +")).toSet()
    if (!allowed.containsAll(scope)) {
        throw OAuthFailure(400, "invalid_scope", "scope ${scope - allowed} is not available")
    }
    return scope
}

/** Issues a new access token, and a refresh token standing for [withRefresh] if given. */
private fun issueTokens(scope: Set<String>, withRefresh: OAuthGrant?): Map<String, Any> {
    val reply = linkedMapOf<String, Any>(
        "access_token" to newOAuthToken(),
        "token_type" to "Bearer",
        "expires_in" to OAUTH_EXPIRES_IN,
        "scope" to scope.joinToString(" "))
    if (withRefresh != null) {
        val refreshToken = newOAuthToken()
        oauthRefreshTokens[refreshToken] = withRefresh
        reply["refresh_token"] = refreshToken
    }
    return reply
}

private fun newOAuthToken(): String = UUID.randomUUID().toString().replace("-", "")

private fun sendOAuthJson(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
    val bytes = oauthGson.toJson(body).toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json;charset=UTF-8")
    exchange.responseHeaders.set("Cache-Control", "no-store")
    exchange.responseHeaders.set("Pragma", "no-cache")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
