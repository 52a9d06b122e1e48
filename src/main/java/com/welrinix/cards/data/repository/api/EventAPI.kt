/*
 * Declares event endpoints: lists of own, all, selected, per-organizer and upcoming events;
 * following and unfollowing; subscribing by URL or code; uploading and removing a logo; and
 * creating, updating and deleting user-made simple events sent as API_SimpleEvent.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.API_SimpleEvent
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface EventAPI {

    @GET("events")
    fun getMy():Single<Array<API_Event>>

    /**
     * getAll and getAllWithIds use the same path; the second only adds an ids query string.
     */
    @GET("events/*")
    fun getAll():Single<Array<API_Event>>

    @GET("events/*")
    fun getAllWithIds(@Query("ids") ids: String):Single<Array<API_Event>>

    @GET("events/organizer/{id}")
    fun getEventsForOganizer(@Path("id") id: Int):Single<Array<API_Event>>

    @GET("events/upcoming")
    fun getUpcoming():Single<Array<API_Event>>

    /**
     * Following is a POST to the event's own path, which a GET on the same path reads.
     */
    @POST("events/{id}")
    fun follow(@Path("id") id: Int):Completable

    @GET("events/{id}")
    fun get(@Path("id") id: Int):Single<API_Event>

    @DELETE("events/{id}")
    fun unfollow(@Path("id") id: Int):Completable

    @DELETE("events/{id}")
    fun delete(@Path("id") id: Int):Completable

    @DELETE("events/{id}/image")
    fun deleteLogo(@Path("id") id: Int):Completable

    @FormUrlEncoded
    @POST("events/url")
    fun subscribeByUrl(@Field("url") url: String):Single<API_Event>

    @FormUrlEncoded
    @POST("events/code")
    fun subscribeByCode(@Field("code") code: String):Single<API_Event>

    @GET("events/GetSimpleEvents")
    fun getMySimple(): Single<Array<API_Event>>

    /**
     * Here update is a POST and creation a PUT; both return the resulting API_Event.
     */
    @POST("events/UpdateSimple/{id}")
    fun updateUserEvent(@Path("id") id: Int, @Body simpleEvent: API_SimpleEvent): Single<API_Event>

    @PUT("events/CreateSimple")
    fun createUserEvent(@Body pubEvent: API_SimpleEvent): Single<API_Event>

    @DELETE("events/DeleteSimple/{id}")
    fun deleteUserEvent(@Path("id") id: Int): Completable

    /**
     * Uploads raw JPEG bytes as the new logo and returns a String from the server.
     */
    @Headers("Content-Type: image/jpeg")
    @PUT("events/{id}/image")
    fun updateLogo(
        @Path("id") id: Int,
        @Body rawImageData: RequestBody
    ): Single<String>
}
