package com.welrinix.cards.ui.views.contacts_list

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.models.API_Event

import io.reactivex.Observable
import io.reactivex.functions.Function

/**
 * Copies each event's title to the first connection whose siteId matches the event id
 */
internal class UpdateDataEventTitles(private val connections: Array<API_Connection>): Function<Array<API_Event>, Observable<Array<API_Connection>>>
        { override fun apply(events: Array<API_Event>) = events.forEach { e -> connections.find { it.siteId == e.id }?.let { it.siteTitle = e.title }}.let { Observable.just(connections) }}
