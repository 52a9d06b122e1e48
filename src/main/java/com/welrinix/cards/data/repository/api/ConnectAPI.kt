/*
 * Declares the connection endpoints: getting a numeric code for a card, connecting by that code,
 * by URL or by name with an email or phone, introducing connections, sending contact data, and
 * reading or posting locations. Default parameter values let callers leave out the common query
 * and form fields.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.App
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Location
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ConnectAPI {

    /**
     * With no arguments past cardId, it asks for an unshared code whose width is App.CODE_LENGTH.
     */
    @GET("connect/{cardId}/number")
    fun getConnectionCode(
        @Path("cardId") cardId: Int,
        @Query("shared") shared: Boolean = false,
        @Query("width") width: Int = App.CODE_LENGTH
    ): Single<Int>

    /**
     * Same request as connectByCode but with no card in the path; offset defaults to "00:00" when
     * the caller gives none.
     */
    @FormUrlEncoded
    @POST("connect/number")
    fun connectByCodeNoCard(
        @Field("number") code: Int,
        @Field("offset") offset: String = "00:00"
    ): Single<API_Connection>

    @FormUrlEncoded
    @POST("connect/{cardId}/number")
    fun connectByCode(
        @Path("cardId") cardId: Int,
        @Field("number") code: Int,
        @Field("offset") offset: String = "00:00"
    ): Single<API_Connection>

    @FormUrlEncoded
    @POST("connect/{cardId}/url")
    fun connectByUrl(
        @Path("cardId") cardId: Int,
        @Field("url") url: String
    ): Single<API_Connection>

    /**
     * connectByEmail and connectByPhone post to the same manual endpoint and differ only in
     * whether an email or a phone field is sent.
     */
    @FormUrlEncoded
    @POST("connect/{cardId}/manual")
    fun connectByEmail(
        @Path("cardId") cardId: Int,
        @Field("name") name: String,
        @Field("email") email: String
    ): Single<API_Connection>

    @FormUrlEncoded
    @POST("connect/{cardId}/manual")
    fun connectByPhone(
        @Path("cardId") cardId: Int,
        @Field("name") name: String,
        @Field("phone") phone: String
    ): Single<API_Connection>

    /**
     * Several connections go as one string field that the caller builds, together with the target
     * id and a note.
     */
    @FormUrlEncoded
    @POST("connect/introduce")
    fun introduce(
        @Field("target") targetId: Int,
        @Field("comments") note: String,
        @Field("connections") connectionIds: String
    ): Completable

    @FormUrlEncoded
    @POST("connect/{cardId}/send")
    fun sendContactData(
        @Path("cardId") cardId: Int,
        @Field("connectionId") connectionId: Int,
        @Field("phone") phone: String,
        @Field("email") email: String
    ): Single<API_Connection>

    @GET("connect/locations")
    fun getAllLocations() : Single<List<API_Location>>

    /**
     * Unlike the form posts above, the location is sent as the request body.
     */
    @POST("connect/{connectionId}/location")
    fun updateLocation(
        @Path("connectionId") connectionId: Int,
        @Body location: API_Location
    ): Completable
}
