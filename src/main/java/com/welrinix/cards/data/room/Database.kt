/*
 * Room database listing five entity tables and exposing one DAO per area. Its instances are built
 * in DatabaseKt.
 */
package com.welrinix.cards.data.room

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Event
import com.welrinix.cards.data.models.SyncedContact
import com.welrinix.cards.data.models.Table_SubscribedEvents

/**
 * The builders use fallbackToDestructiveMigration, so raising this version without a Migration
 * drops and recreates every table and loses the stored rows.
 */
@androidx.room.Database(entities = [
    API_Card::class,
    API_Connection::class,
    API_Event::class,
    Table_SubscribedEvents::class,
    SyncedContact::class
], version = 9)
@TypeConverters(IntArrayConverter::class, DateConverter::class)
abstract class Database: RoomDatabase() {

    abstract fun cardsDAO(): DAO_API_Card

    abstract fun connectionsDAO(): DAO_API_Connection

    abstract fun eventsDAO(): DAO_API_Event

    abstract fun syncDAO(): DAO_SyncedContact

}
