/*
 * Declares Retrofit calls for card create, read, update and delete on cards and cards/{id}, plus
 * image upload, removal and recognition; each returns an RxJava Single or Completable that makes
 * the request when subscribed.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_ServerBCRResult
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
import retrofit2.http.Query

interface CardAPI {
    @GET("cards")
    fun getCards() : Single<Array<API_Card>>

    @GET("cards/{id}")
    fun getCard(
        @Path("id") id: Int
    ) : Single<API_Card>

    @POST("cards")
    fun createCard(
        @Body card: API_Card
    ): Single<API_Card>

    @PUT("cards/{id}")
    fun updateCard(
        @Path("id") id: Int,
        @Body card: API_Card
    ): Single<API_Card>

    @DELETE("cards/{id}")
    fun deleteCard(
        @Path("id") id: Int
    ) : Completable

    /**
     * Sends raw JPEG bytes as the body, with languages and clientGuid passed as query parameters,
     * and returns an API_ServerBCRResult.
     */
    @Headers("Content-Type: image/jpeg")
    @POST("cards/recognize")
    fun recognizeABBY(
        @Query("languages") ids: String,
        @Query("clientGuid") clientGuid: String,
        @Body rawImageData: RequestBody
    ): Single<API_ServerBCRResult>

    /**
     * Replaces the card's image with raw JPEG bytes and returns a String from the server.
     */
    @Headers("Content-Type: image/jpeg")
    @PUT("cards/{id}/image")
    fun updateImage(
        @Path("id") id: Int,
        @Body rawImageData: RequestBody
    ): Single<String>

    @DELETE("cards/{id}/image")
    fun deleteImage(
        @Path("id") id: Int
    ): Completable
}
