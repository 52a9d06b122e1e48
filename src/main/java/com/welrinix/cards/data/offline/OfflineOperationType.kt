/*
 * Kinds of card, photo and media actions that a queued offline task can record.
 */
package com.welrinix.cards.data.offline

enum class OfflineOperationType {
    CONNECT_BY_PHONE_OR_EMAIL,
    CREATE_MANUAL,
    EDIT,
    EDIT_NOTES,
    ADD_PHOTO,
    EDIT_PHOTO,
    DELETE,
    DELETE_PHOTO,
    ATTACH_MEDIA,
    DELETE_MEDIA,
    BUSINESS_CARD_RECOGNITION,
    CONNECT_BY_CODE
}
