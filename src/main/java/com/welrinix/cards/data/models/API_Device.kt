/*
 * Plain data holder for one device's token, platform, OS and app versions, locale and owning user,
 * every field optional.
 */
package com.welrinix.cards.data.models

class API_Device(
    val id: Int? = null,
    val token: String? = null,
    val type: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val userLocale: String? = null,
    val data: String? = null,
    val agent: String? = null,
    val context: Array<Long?>? = null,
    val userId: Int? = null,
    val brand: String? = null,
)
