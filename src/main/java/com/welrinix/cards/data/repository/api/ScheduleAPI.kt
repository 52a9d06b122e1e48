/*
 * Declares schedule item endpoints for reading rating status, rating an item and checking in or
 * out.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_RatingInfo
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface ScheduleAPI {

    /**
     * Status for several items comes back in one call through a single ids path string, returned
     * as an array of API_RatingInfo.
     */
    @GET("scheduleitems/{ids}/status")
    fun getRatingInfo(@Path("ids") ids: String): Single<Array<API_RatingInfo>>

    @POST("scheduleitems/{id}/rating")
    @FormUrlEncoded
    fun rate(@Path("id") id: Int, @Field("value") value: Float): Single<API_RatingInfo>

    /**
     * Check-in is a PUT and check-out a DELETE on the same path.
     */
    @PUT("scheduleitems/{id}/checkin")
    fun checkIn(@Path("id") scheduleItemId : Int) : Completable

    @DELETE("scheduleitems/{id}/checkin")
    fun checkOut(@Path("id") scheduleItemId : Int) : Completable
}
