/*
 * Mutable record pairing id_connection with id_phonebook, two hashes, and a sync flag.
 */
package com.welrinix.cards.data.models

class SyncedContact (
    var id_connection: Int,
    var id_phonebook: Int,
    var hash_synchronized: String = "",
    var hash_phonebook: String = "",
    var sync: Boolean = true
)
