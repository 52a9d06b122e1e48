/*
 * Declares device endpoints: fetching config, registering a device (which returns a token string),
 * updating it with no result, and updating the push token with a body the caller builds as a raw
 * RequestBody.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_Config
import com.welrinix.cards.data.models.API_Device
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface DeviceAPI {

    @GET("devices/config")
    fun getConfig(): Single<API_Config>

    @POST("devices")
    fun registerDevice(@Body device: API_Device): Single<String>

    @PUT("devices")
    fun updateDevice(@Body device: API_Device): Completable

    @POST("devices/token")
    fun updatePushToken(
        @Body body: RequestBody
    ): Completable

}
