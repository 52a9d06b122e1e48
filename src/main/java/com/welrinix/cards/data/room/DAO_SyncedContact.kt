/*
 * Room access to SyncedContact rows, declared on its own instead of through the generic DAO. It
 * offers reads, replacing inserts and a full wipe.
 */
package com.welrinix.cards.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrinix.cards.data.models.SyncedContact

import io.reactivex.Maybe

@Dao
interface DAO_SyncedContact {

    @Query("SELECT * FROM SyncedContact")
    fun getAll(): Maybe<Array<SyncedContact>>

    /**
     * Emits the row for the connection id, or completes empty if there is none.
     */
    @Query("SELECT * FROM SyncedContact WHERE `id_connection` = :id")
    fun getByConnectionId(id: Int): Maybe<SyncedContact>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOne(data: SyncedContact)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<SyncedContact>)

    // -----------------------------------------------
    // DELETE DATA

    @Query("DELETE FROM SyncedContact WHERE 1=1")
    fun deleteAll()

}
