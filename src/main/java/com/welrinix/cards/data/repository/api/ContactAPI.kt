/*
 * Declares the contact endpoints: listing, reading, updating and manually creating API_Connection
 * records, deleting them, reading and resetting a badge count, and attaching or removing JPEG
 * media on a contact.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_MediaItem
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ContactAPI {

    @GET("contacts")
    fun getAll(): Single<Array<API_Connection>>

    @GET("contacts/{id}")
    fun get(@Path("id") id: Int): Single<API_Connection>

    @PUT("contacts")
    fun update(@Body card: API_Connection): Single<API_Connection>

    @POST("contacts")
    fun createManual(@Body card: API_Connection): Single<API_Connection>

    /**
     * Takes one string in the path, so several contacts are deleted together through an ids string
     * the caller builds.
     */
    @DELETE("contacts/{ids}")
    fun delete(@Path("ids") connectionIds: String): Completable

    @GET("contacts/badgeCount")
    fun getBadgeCount(): Single<Int>

    @PUT("contacts/badgeCount/reset")
    fun resetBadgeCount(): Completable

    /**
     * Posts raw JPEG bytes as the body and returns the created API_MediaItem.
     */
    @Headers("Content-Type: image/jpeg")
    @POST("contacts/{id}/file")
    fun attachMedia(
        @Path("id") id: Int,
        @Body rawImageData: RequestBody
    ): Single<API_MediaItem>

    @DELETE("contacts/{id}/file/{media_id}")
    fun deleteMedia(
        @Path("id") connetcionId: Int,
        @Path("media_id") mediaId: Int
    ): Completable
}
