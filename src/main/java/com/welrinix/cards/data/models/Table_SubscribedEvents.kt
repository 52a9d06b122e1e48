/*
 * Holds a single immutable integer id set at construction.
 */
package com.welrinix.cards.data.models

class Table_SubscribedEvents(
    val id: Int
)
