/*
 * Room access to API_Card rows, split by the offline column: a value of 1 marks the user's own
 * cards, and any other value counts as someone else's.
 */
package com.welrinix.cards.data.room

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Query
import com.welrinix.cards.data.models.API_Card

import io.reactivex.Maybe

@Dao
interface DAO_API_Card: DAO<API_Card> {

    /**
     * This uses the same filter as getAllOthers. Rows whose offline is NULL are excluded too,
     * because NULL != 1 is not true in SQL.
     */
    @Query("SELECT * FROM API_Card WHERE `offline` != 1")
    override fun getAll(): Maybe<Array<API_Card>>

    @Query("SELECT * FROM API_Card WHERE id = :id")
    override fun get(id: Int): Maybe<API_Card>

    /**
     * Deletes the row whose primary key matches the given object.
     */
    @Delete
    fun delete(data: API_Card)

    @Query("SELECT * FROM API_Card WHERE `offline` = 1")
    fun getAllMy(): Maybe<Array<API_Card>>

    @Query("SELECT * FROM API_Card WHERE `offline` != 1")
    fun getAllOthers(): Maybe<Array<API_Card>>

    // -----------------------------------------------
    // DELETE DATA

    @Query("DELETE FROM API_Card WHERE `offline` = 1;")
    fun deleteAllMy()
}
