/*
 * Declares two form-encoded POST endpoints that each send one action string; action/go only
 * signals completion, while action/do returns an API_ActionDoResult.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.data.models.API_ActionDoResult
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface ActionAPI {

    @FormUrlEncoded
    @POST("action/go")
    fun performAction(
        @Field("action") action: String
    ): Completable

    @FormUrlEncoded
    @POST("action/do")
    fun performActionDo(
        @Field("action") action: String
    ): Single<API_ActionDoResult>
}
