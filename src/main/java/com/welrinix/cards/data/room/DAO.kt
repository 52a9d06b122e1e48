/*
 * Generic Room DAO contract. Single and bulk inserts replace any row with a clashing primary key,
 * and reads return Maybe. Each subinterface shown redeclares the reads with a query on its own
 * table.
 */
package com.welrinix.cards.data.room

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe

interface DAO<T> {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOne(data: T)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<T>)

    @Query("SELECT * FROM API_Card WHERE id = :id")
    fun get(id: Int): Maybe<T>

    @Query("SELECT * FROM API_Card")
    fun getAll(): Maybe<Array<T>>

}
