/*
 * Room access to API_Event rows plus the Table_SubscribedEvents table, which holds a per-event
 * is_subscribed flag that is read and written through this DAO.
 */
package com.welrinix.cards.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.Table_SubscribedEvents

import io.reactivex.Maybe

@Dao
interface DAO_API_Event: DAO<API_Event> {

    @Query("SELECT * FROM API_Event")
    override fun getAll(): Maybe<Array<API_Event>>

    @Query("SELECT * FROM API_Event WHERE `id` = :id")
    override fun get(id: Int): Maybe<API_Event>

    @Query("DELETE FROM API_Event WHERE `id` = :id")
    fun delete(id: Int)


    /**
     * Because of REPLACE, a second call with the same key overwrites the stored flag instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun setSubscribed(id: Table_SubscribedEvents)

    /**
     * Keeps the row but sets is_subscribed to 0, so getAllSubscribed stops returning it. An event
     * with no row is left unchanged.
     */
    @Query("UPDATE Table_SubscribedEvents SET `is_subscribed` = 0 WHERE event_id = :id")
    fun clearSubscribed(id: Int)

    @Query("SELECT * FROM Table_SubscribedEvents WHERE is_subscribed = 1")
    fun getAllSubscribed(): Maybe<Array<Table_SubscribedEvents>>


    @Query("SELECT * FROM API_Event WHERE `offline` = 1")
    fun getAllMine(): Maybe<Array<API_Event>>


    // -----------------------------------------------
    // DELETE DATA

    @Query("DELETE FROM Table_SubscribedEvents WHERE 1=1;")
    fun resetAllSubscribed()

}
