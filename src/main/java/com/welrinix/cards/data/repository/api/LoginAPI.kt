/*
 * Declares the sign-in endpoints: checking login state, fetching the user id, requesting a
 * confirmation code with or without a secret, confirming the code and logging out.
 */
package com.welrinix.cards.data.repository.api

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST

interface LoginAPI {

    /**
     * toString returns the numeric id, so passing type.toString() to the type fields below sends,
     * for example, "1" for PHONE.
     */
    enum class Type(val id: Int) {
        EMAIL(0), PHONE(1), LINKEDIN(2), FACEBOOK(3), GOOGLE(4);
        override fun toString(): String {
            return id.toString()
        }
    }

    @GET("user/isloggedin")
    fun isLoggedIn(): Single<Boolean>

    @GET("user/id")
    fun getUserId(): Single<Int>

    @POST("user")
    @FormUrlEncoded
    fun requestConfirmationCodeWithSecret(
        @Field("type") type: String,
        @Field("key") key: String,
        @Field("secret") secret: String
    ): Completable

    /**
     * Unlike the variant with a secret, this one returns a String from the server.
     */
    @POST("user")
    @FormUrlEncoded
    fun requestConfirmationCodeNoSecret(
        @Field("type") type: String,
        @Field("key") key: String
    ): Single<String>

    @POST("user/confirm")
    @FormUrlEncoded
    fun confirmCode(@Field("code") code: String): Completable

    @DELETE("user")
    fun logout(): Completable
}
