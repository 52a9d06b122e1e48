/*
 * Models a linked social account with its service type, and converts arrays of accounts to and
 * from JSON with Gson. toString yields only the account URL, or an empty string when there is
 * none.
 */
package com.welrinix.cards.data.models

import com.google.gson.Gson

class API_SocialAccount {
    class SocialAccountType {
        val name: String?
        val serviceUrl: String?

        constructor(name: String? = null, serviceUrl: String? = null) {
            this.name = name
            this.serviceUrl = serviceUrl
        }
    }

    val type: SocialAccountType?
    var userId: String?
    val displayName: String?
    val accountUrl: String?

    constructor(type: SocialAccountType? = null, userId: String? = null,
                displayName: String? = null, accountUrl: String? = null) {
        this.type = type
        this.displayName = displayName
        this.userId = userId
        this.accountUrl = accountUrl
    }

    /**
     * An account with no type or no type name counts as ignored, as does any whose type name
     * starts with google in any letter case.
     */
    val isIgnored: Boolean
        get() = type?.name?.startsWith("google", ignoreCase = true) ?: true

    override fun toString(): String {
        return accountUrl ?: ""
    }

    class Converter {

        fun toString(accounts: Array<API_SocialAccount>?): String? {
            return Gson().toJson(accounts)
        }

        fun fromString(string: String): Array<API_SocialAccount>? {
            return Gson().fromJson(string, Array<API_SocialAccount>::class.java)
        }
    }
}
