package com.welrinix.cards.ui.views.contacts_list

import com.welrinix.cards.data.models.API_Connection
import com.welrinix.cards.data.repository.DataRepository

import io.reactivex.Observable
import io.reactivex.functions.Function

import timber.log.Timber

/**
 * When forced, loads event titles for the distinct siteIds of the connections
 */
internal class UpdateDataRequest(private val force: Boolean): Function<Array<API_Connection>, Observable<Array<API_Connection>>>
        { override fun apply(connections: Array<API_Connection>) = if (force) connections.mapNotNull { it.siteId }.distinct().let { if (it.isNotEmpty()) DataRepository.getEventTitles(it).flatMap(
            UpdateDataEventTitles(connections)
        ) else { Timber.w("No 'siteId's found, skipping next request"); Observable.just(connections) }} else Observable.just(connections)}
