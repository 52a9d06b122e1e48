/*
 * Two database handles on the same file. They are created when these top-level values are first
 * used, which needs App.context to be set already.
 */
@file:JvmName("DatabaseKt")

package com.welrinix.cards.data.room

import androidx.room.Room

import com.welrinix.cards.App

val DB: Database =
    Room.databaseBuilder(
        App.context,
        Database::class.java,
        "DB_name"
    ).fallbackToDestructiveMigration().build()

/**
 * This handle also allows queries on the main thread.
 */
val DB_MainThread: Database =
    Room.databaseBuilder(
        App.context,
        Database::class.java,
        "DB_name"
    ).allowMainThreadQueries().fallbackToDestructiveMigration().build()
