/*
 * Storage contract for string values by key; read may return null.
 */
package com.prirevio.identitykit.storage

interface TokenStorage {

    fun write(key: String, value: String)
    fun read(key: String): String?
    fun delete(key: String)
}
