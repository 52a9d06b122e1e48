/*
 * Room access to API_Connection rows: reads all rows, one by id, or those with offline = 1, and
 * removes rows by a list of ids or all at once.
 */
package com.welrinix.cards.data.room

import androidx.room.Dao
import androidx.room.Query
import com.welrinix.cards.data.models.API_Connection

import io.reactivex.Maybe

@Dao
interface DAO_API_Connection: DAO<API_Connection> {

    @Query("SELECT * FROM API_Connection")
    override fun getAll(): Maybe<Array<API_Connection>>

    @Query("SELECT * FROM API_Connection WHERE id = :id")
    override fun get(id: Int): Maybe<API_Connection>

    @Query("SELECT * FROM API_Connection WHERE `offline` = 1")
    fun getAllOffline(): Maybe<Array<API_Connection>>

    /**
     * Each listed id that exists loses its row, and ids with no row are ignored.
     */
    @Query("DELETE FROM API_Connection where id in (:ids)")
    fun delete(ids: List<Int>)

    // -----------------------------------------------
    // DELETE DATA

    @Query("DELETE FROM API_Connection WHERE 1=1")
    fun deleteAll()

}
