/*
 * Declares organizer endpoints that return API_Card arrays for all, selected or suggested
 * organizers, plus follow and unfollow as separate POST paths.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_Card
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface OrganizerAPI {

    @GET("organizers")
    fun getAll():Single<Array<API_Card>>

    /**
     * Several organizers are requested together through one ids path string built by the caller.
     */
    @GET("organizers/{ids}")
    fun get(@Path("ids") organizerIds: String):Single<Array<API_Card>>

    @GET("organizers/suggested")
    fun getSuggested():Single<Array<API_Card>>

    @POST("organizers/{id}/follow")
    fun follow(@Path("id") id: Int):Completable

    @POST("organizers/{id}/unfollow")
    fun unfollow(@Path("id") id: Int):Completable
}
