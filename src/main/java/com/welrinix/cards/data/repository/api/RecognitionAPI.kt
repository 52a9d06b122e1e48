/*
 * Declares one multipart POST to BCR_VCF2 that uploads a JPEG image part and returns an
 * API_BusinessCardRecognitionResult.
 */
package com.welrinix.cards.data.repository.api

import com.welrinix.cards.VAL_CARD_RECOGNITION_PASSWORD
import com.welrinix.cards.VAL_CARD_RECOGNITION_USER
import com.welrinix.cards.data.models.API_BusinessCardRecognitionResult
import io.reactivex.Single
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface RecognitionAPI {

    /**
     * Only size and the image have no defaults; user and pass come from the VAL_CARD_RECOGNITION
     * constants, and lang and json default to 1.
     */
    @Multipart
    @POST("BCR_VCF2")
    fun recognize(
        @Query("PIN") pin: String = "",
        @Query("user") user: String = VAL_CARD_RECOGNITION_USER,
        @Query("pass") pass: String = VAL_CARD_RECOGNITION_PASSWORD,
        @Query("lang") lang: Int = 1,
        @Query("json") json: Int = 1,
        @Query("size") size: Long,
        @Part("image") imageInJPEG: RequestBody
    ): Single<API_BusinessCardRecognitionResult>
}
