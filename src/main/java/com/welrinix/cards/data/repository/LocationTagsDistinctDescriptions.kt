/*
 * RxJava Function that maps locations to their descriptions with duplicates removed.
 */
package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Location
import io.reactivex.functions.Function

object LocationTagsDistinctDescriptions : Function<List<API_Location>, List<String>> {

    override fun apply(locations: List<API_Location>): List<String> {

        // distinct keeps the first occurrences in order, so [a, b, a] becomes [a, b], and an empty
        // list stays empty.
        return locations.map { x -> x.description }.distinct()

    }

}
