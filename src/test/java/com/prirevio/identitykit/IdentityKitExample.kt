package com.prirevio.identitykit

import com.prirevio.identitykit.authorization.BasicAuthorizer
import com.prirevio.identitykit.network.HttpNetworkClient
import com.prirevio.identitykit.oauth2.DefaultTokenRefresher
import com.prirevio.identitykit.oauth2.flows.ClientCredentialsFlow
import com.prirevio.identitykit.oauth2.flows.ResourceOwnerFlow
import stubserver.OAUTH_CLIENT_ID
import stubserver.OAUTH_CLIENT_SECRET
import stubserver.StubServer
import java.net.BindException
import kotlin.system.exitProcess

/**
 * README example: a token by client credentials, one by password, then a refresh of the latter,
 * against the stand-in token endpoint; each result is printed.
 * Run: mvn -q test-compile exec:exec@identitykit-example
 */
object IdentityKitExample {

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            StubServer.ensureStarted()
        } catch (e: BindException) {
            // already listening, e.g. started by mvn -q test-compile exec:exec@server
        }
        val tokenEndPoint = "http://localhost:${StubServer.port}/oauth/token"
        val client = HttpNetworkClient()
        val authorizer = BasicAuthorizer(OAUTH_CLIENT_ID, OAUTH_CLIENT_SECRET)

        ClientCredentialsFlow(tokenEndPoint, "read", authorizer, client).authenticate { response ->
            println("client credentials: ${response.json ?: response.error?.message}")
        }

        val alice = object : CredentialsProvider {
            override fun provideCredentials(callback: (username: String, password: String) -> Unit) =
                callback("alice", "wonderland")
        }
        var refreshToken: String? = null
        ResourceOwnerFlow(tokenEndPoint, alice, "read write", authorizer, client).authenticate { response ->
            println("password:           ${response.json ?: response.error?.message}")
            refreshToken = response.json?.optString("refresh_token", null)
        }

        DefaultTokenRefresher(tokenEndPoint, client, authorizer).refresh(refreshToken!!, null) { token, error ->
            println("refreshed:          ${token ?: error?.message}")
        }
        // the in-process server's threads would keep the JVM alive
        exitProcess(0)
    }
}
