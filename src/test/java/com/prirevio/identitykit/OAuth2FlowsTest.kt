/*
 * Exercises the client-credentials and password OAuth2 flows and DefaultTokenRefresher against
 * StubServer's /oauth/token endpoint, using HttpNetworkClient and BasicAuthorizer. Each test
 * builds a flow or refresher and captures its single callback through result() or refresh(). It
 * then checks the reply JSON, the status code and the OAuth2Error the library chose. rewriting()
 * wraps the real client so a test can change the server's JSON before the library sees it, which
 * is how malformed replies are produced. @BeforeClass runs before any test instance exists, so
 * StubServer.port is read only after ensureStarted().
 */
package com.prirevio.identitykit

import com.prirevio.identitykit.authorization.Authorizer
import com.prirevio.identitykit.authorization.BasicAuthorizer
import com.prirevio.identitykit.network.HttpNetworkClient
import com.prirevio.identitykit.network.NetworkClient
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.network.NetworkResponse
import com.prirevio.identitykit.oauth2.DefaultTokenRefresher
import com.prirevio.identitykit.oauth2.Error
import com.prirevio.identitykit.oauth2.OAuth2Error
import com.prirevio.identitykit.oauth2.Token
import com.prirevio.identitykit.oauth2.flows.AuthorizationFlow
import com.prirevio.identitykit.oauth2.flows.ClientCredentialsFlow
import com.prirevio.identitykit.oauth2.flows.ResourceOwnerFlow
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubserver.OAUTH_CLIENT_ID
import stubserver.OAUTH_CLIENT_SECRET
import stubserver.OAUTH_EXPIRES_IN
import stubserver.StubServer

/**
 * The flows and the refresher, through the module's own HTTP client and Basic authorizer, against
 * the stand-in token endpoint. HttpNetworkClient is blocking, so each callback has run on return.
 */
class OAuth2FlowsTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.ensureStarted()
        }
    }

    /**
     * Built with each test instance, which JUnit creates after startServer has run.
     */
    private val tokenEndPoint = "http://localhost:${StubServer.port}/oauth/token"
    private val client = HttpNetworkClient()
    /**
     * The id and secret the server accepts; tests that need a rejected client build their own
     * BasicAuthorizer.
     */
    private val authorizer = BasicAuthorizer(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET)

    /**
     * Answers synchronously with the fixed pair, so the flow goes on to its request inside
     * provideCredentials.
     */
    private fun credentials(username: String, password: String) = object : CredentialsProvider {
        override fun provideCredentials(callback: (username: String, password: String) -> Unit) =
            callback(username, password)
    }

    /**
     * Defaults form a request the server grants; a test overrides one argument to provoke one
     * error, e.g. password = "wrong" gives invalid_grant.
     */
    private fun passwordFlow(username: String = "alice", password: String = "wonderland",
                             scope: String = "read write", authorizer: Authorizer = this.authorizer) =
        ResourceOwnerFlow(tokenEndPoint, credentials(username, password), scope, authorizer, client)

    /** The real client, with the reply's JSON edited before the caller sees it. */
    private fun rewriting(edit: (JSONObject) -> Unit) = object : NetworkClient {
        // The edit runs only when the reply has JSON, and before the callback, so the flow or
        // refresher sees the changed object.
        override fun execute(request: NetworkRequest, callback: (NetworkResponse) -> Unit) =
            client.execute(request) { response -> response.json?.let(edit); callback(response) }
    }

    /**
     * If authenticate never calls back, result stays null and the test fails with a clear message
     * instead of a NullPointerException.
     */
    private fun AuthorizationFlow.result(): NetworkResponse {
        var result: NetworkResponse? = null
        authenticate { result = it }
        return result ?: throw AssertionError("callback not called")
    }

    /**
     * Returns what one refresh delivered as (token, error); networkClient lets a test swap in
     * rewriting().
     */
    private fun refresh(refreshToken: String, scope: String? = null,
                        networkClient: NetworkClient = client): Pair<Token?, Error?> {
        var result: Pair<Token?, Error?>? = null
        DefaultTokenRefresher(tokenEndPoint, networkClient, authorizer).refresh(refreshToken, scope) { token, error ->
            result = token to error
        }
        return result ?: throw AssertionError("callback not called")
    }

    /**
     * Epoch seconds, the unit in which token.expiresIn is compared below.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000

    @Test
    fun clientCredentialsFlowGetsAccessTokenWithoutRefreshToken() {
        val response = ClientCredentialsFlow(tokenEndPoint, "read", authorizer, client).result()

        assertEquals(200, response.statusCode)
        assertNull(response.error)
        val json = response.json!!
        assertTrue(json.getString("access_token").isNotEmpty())
        assertEquals("Bearer", json.getString("token_type"))
        assertEquals(OAUTH_EXPIRES_IN, json.getLong("expires_in"))
        assertEquals("read", json.getString("scope"))
        // This grant must not return a refresh token; a reply that has one is the case tested in
        // clientCredentialsReplyCarryingRefreshTokenIsMarkedInvalidButKept.
        assertFalse(json.has("refresh_token"))
    }

    @Test
    fun resourceOwnerFlowGetsAccessAndRefreshToken() {
        val response = passwordFlow().result()

        assertEquals(200, response.statusCode)
        assertNull(response.error)
        val json = response.json!!
        assertTrue(json.getString("access_token").isNotEmpty())
        assertTrue(json.getString("refresh_token").isNotEmpty())
        assertEquals(OAUTH_EXPIRES_IN, json.getLong("expires_in"))
        assertEquals("read write", json.getString("scope"))
    }

    @Test
    fun refreshIssuesNewTokenExpiringAsAbsoluteTimeAndUsesUpTheOldOne() {
        val first = passwordFlow().result().json!!
        val before = nowSeconds()

        val (token, error) = refresh(first.getString("refresh_token"), scope = "read")

        assertNull(error)
        token!!
        assertNotEquals(first.getString("access_token"), token.accessToken)
        assertEquals("Bearer", token.tokenType)
        // expiresIn is absolute: if OAUTH_EXPIRES_IN were 3600 and before were 1000, it must fall
        // between 4600 and the current seconds plus 3600.
        assertTrue(token.expiresIn in before + OAUTH_EXPIRES_IN..nowSeconds() + OAUTH_EXPIRES_IN)
        assertEquals("read", token.scope)
        assertNotEquals(first.getString("refresh_token"), token.refreshToken)
        // the new refresh token works, the used one does not
        assertNotNull(refresh(token.refreshToken!!).first)
        // The server rotates refresh tokens, so replaying the first one is refused with
        // invalid_grant.
        assertEquals(OAuth2Error.invalid_grant, refresh(first.getString("refresh_token")).second)
    }

    @Test
    fun errorCodeOfA4xxReplyBecomesThatOAuth2Error() {
        val wrongSecret = BasicAuthorizer(OAUTH_CLIENT_ID, "not-the-secret")
        // Only the secret is wrong, which the server reports as invalid_client.
        assertEquals(OAuth2Error.invalid_client,
            ClientCredentialsFlow(tokenEndPoint, "read", wrongSecret, client).result().error)
        assertEquals(OAuth2Error.invalid_grant, passwordFlow(password = "wrong").result().error)
        assertEquals(OAuth2Error.invalid_scope, passwordFlow(scope = "admin").result().error)
        // the refresher maps 4xx replies the same way
        assertEquals(OAuth2Error.invalid_grant, refresh("no-such-token").second)
        assertEquals(OAuth2Error.invalid_scope, refresh(passwordFlow(scope = "read").result().json!!
            .getString("refresh_token"), scope = "write").second)
        // a code outside the list comes back as the HTTP error
        val unknown = refresh("no-such-token", networkClient = rewriting { it.put("error", "temporarily_unavailable") }).second
        // Only asserts that the error is present and is not an OAuth2Error; its exact type is left
        // open.
        assertTrue(unknown != null && unknown !is OAuth2Error)
    }

    @Test
    fun clientCredentialsReplyCarryingRefreshTokenIsMarkedInvalidButKept() {
        // Adds a refresh_token that the server never sends for this grant.
        val response = ClientCredentialsFlow(tokenEndPoint, "read", authorizer,
            rewriting { it.put("refresh_token", "not-allowed-here") }).result()

        assertEquals(OAuth2Error.invalid_token_response, response.error)
        assertTrue(response.json!!.getString("access_token").isNotEmpty())
    }

    @Test
    fun authorizerErrorSkipsTheNetworkCall() {
        var calls = 0
        val counting = object : NetworkClient {
            override fun execute(request: NetworkRequest, callback: (NetworkResponse) -> Unit) {
                calls++
                client.execute(request, callback)
            }
        }
        // An empty client id makes the authorizer fail before any request is made.
        val blankId = BasicAuthorizer("", OAUTH_CLIENT_SECRET)

        val response = ResourceOwnerFlow(tokenEndPoint, credentials("alice", "wonderland"), "read", blankId, counting).result()

        assertEquals(0, calls)
        assertEquals(OAuth2Error.invalid_client, response.error)
        // Status 0 and no JSON show that the response was built locally and never sent.
        assertEquals(0, response.statusCode)
        assertNull(response.json)
    }

    @Test
    fun refreshReplyWithoutExpiresInCountsAsExpiringNowAndOneWithoutAccessTokenIsInvalid() {
        val refreshToken = passwordFlow().result().json!!.getString("refresh_token")
        val before = nowSeconds()

        // Without expires_in, the refresher uses the current time, so the new token already counts
        // as expired.
        val (token, error) = refresh(refreshToken, networkClient = rewriting { it.remove("expires_in") })

        assertNull(error)
        assertTrue(token!!.expiresIn in before..nowSeconds())
        // A new login's refresh token, because the refresh above consumed the previous one.
        val another = passwordFlow().result().json!!.getString("refresh_token")
        assertEquals(OAuth2Error.invalid_token_response,
            refresh(another, networkClient = rewriting { it.remove("access_token") }).second)
    }
}
