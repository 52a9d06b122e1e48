/*
 * Holds the result of recognizing a business card as nested data classes whose properties all
 * default to null, so any field absent from the source stays null. Each recognized field is an
 * array of Item wrappers, and each Item pairs a value with a position string.
 */
package com.welrinix.cards.data.models

/**
 * Apart from rotation_angle, every property is an array, so the generated equals and hashCode
 * compare these arrays by reference, not by contents.
 */
data class API_BusinessCardRecognitionResult(
    val rotation_angle: String? = null,
    val formatted_name: Array<Item<String>>? = null,
    val name: Array<Item<Name>>? = null,
    val address: Array<Item<Address>>? = null,
    val label: Array<Item<Label>>? = null,
    val telephone: Array<Item<Telephone>>? = null,
    val email: Array<Item<String>>? = null,
    val title: Array<Item<String>>? = null,
    val role: Array<Item<String>>? = null,
    val organization: Array<Item<Organization>>? = null,
    val comment: Array<Item<String>>? = null,
    val note: Array<Item<String>>? = null,
    val url: Array<Item<String>>? = null,
    val sns: Array<Item<String>>? = null,
    val im: Array<Item<String>>? = null
) {

    /**
     * Being generic, one wrapper serves both plain strings and the nested structured types.
     */
    data class Item<T>(
        val item: T? = null,
        val position: String? = null
    )

    data class Name(
        val family_name: String? = null,
        val given_name: String? = null,
        val additional_name: String? = null,
        val name_prefix: String? = null,
        val name_suffix: String? = null
    )

    /**
     * type is a string array, so one address can hold several type values.
     */
    data class Address(
        val post_office_address: String? = null,
        val extended_address: String? = null,
        val street: String? = null,
        val locality: String? = null,
        val region: String? = null,
        val postal_code: String? = null,
        val country: String? = null,
        val type: Array<String>? = null
    )

    data class Label(
        val address: String? = null,
        val type: Array<String>? = null
    )

    data class Organization(
        val name: String? = null,
        val unit: String? = null,
        val positional: String? = null
    )

    data class Telephone(
        val number: String? = null,
        val type: Array<String>? = null
    )
}
