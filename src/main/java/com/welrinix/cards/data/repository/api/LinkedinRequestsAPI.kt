/*
 * Declares two GET calls that return the raw response as a String; default q and projection values
 * choose the fields requested, so callers may pass nothing.
 */
package com.welrinix.cards.data.repository.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query

interface LinkedinRequestsAPI {

    @GET("v2/emailAddress")
    fun getEmail(
        @Query("q") q: String  = "members",
        @Query("projection") projection: String = "(elements*(handle~))"
    ): Single<String>

    @GET("v2/me")
    fun getProfile(
        @Query("projection") projection: String = "(id,firstName,lastName,headline,positions,profilePicture(displayImage~:playableStreams))"
    ): Single<String>
}
