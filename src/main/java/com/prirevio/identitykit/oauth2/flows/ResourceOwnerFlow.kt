/*
 * Obtains a token with the password grant. Credentials are fetched asynchronously from the
 * provider, then a UTF-8 form body with the encoded username, password and scope is posted to the
 * token endpoint via authorizeAndPerform. Its result goes straight to the caller with no further
 * checks.
 */
package com.prirevio.identitykit.oauth2.flows

import android.net.Uri
import com.prirevio.identitykit.CredentialsProvider
import com.prirevio.identitykit.authorization.Authorizer
import com.prirevio.identitykit.network.NetworkClient
import com.prirevio.identitykit.network.NetworkRequest
import com.prirevio.identitykit.network.NetworkResponse
import java.nio.charset.Charset
import java.util.HashMap

internal class ResourceOwnerFlow(val tokenEndPoint: String,
                                 val credentialsProvider: CredentialsProvider,
                                 val scope: String,
                                 val authorizer: Authorizer,
                                 val networkClient: NetworkClient) : AuthorizationFlow{

    override fun authenticate(callback: (NetworkResponse) -> Unit) {
        // Nothing is sent until the provider invokes its callback, so if it never does,
        // authenticate never calls back either.
        credentialsProvider.provideCredentials(callback = { username, password ->
            val safeScope = Uri.encode(scope)
            val request = NetworkRequest("POST", tokenEndPoint, HashMap(), "grant_type=password&username=${Uri.encode(username)}&password=${Uri.encode(password)}&scope=${safeScope}".toByteArray(Charset.forName("UTF-8")))
            authorizeAndPerform(request, authorizer, networkClient, callback)
        })
    }

}
