package com.welrinix.cards.utils

object ErrorUtils {

    /*
    *  Manage error: 404 not exist on server
    */
    var SUBSTRING_404 = "404"
        private set
    /**
     * Matches anywhere in the message, so "1404" also counts. A null message gives false.
     */
    fun is404(message: String?): Boolean = message?.contains(SUBSTRING_404) ?: false

    var SUBSTRING_400 = "400"
        private set
    fun is400(message: String?): Boolean = message?.contains(SUBSTRING_400) ?: false

    /*
    * Card recognition returned a text response [vCard] instead of a JSON object
    */
    fun isBusinessCardRecognitionVCardResponseFormatFailure(message: String?) =
        message?.contains("Expected BEGIN_OBJECT but was STRING at line 1") ?: false
}
