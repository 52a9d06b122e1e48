/*
 * Retrofit declaration of the LinkedIn token exchange: a form-encoded POST whose annotated
 * parameters become the body fields, returning the parsed token response as a Single.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.Linkedin_TokenResponse
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * Retrofit builds the implementation; the relative path is resolved against the base URL of the
 * Retrofit instance that creates it.
 */
interface LinkedinAuthAPI {

    /**
     * Exchanges the authorization code from the OAuth2 redirect for an access token.
     */
    @POST("oauth/v2/accessToken")
    @FormUrlEncoded
    fun exchangeForToken(
        @Field("code") code: String,
        @Field("client_id") client_id: String,
        @Field("client_secret") client_secret: String,
        @Field("redirect_uri") redirect_uri: String,
        @Field("grant_type") grant_type: String = "authorization_code"
    ): Single<Linkedin_TokenResponse>
}
