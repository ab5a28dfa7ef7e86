/*
 * Holds a search's identifier, station ids and podcasts; the no-argument constructor gives an
 * empty result with a null identifier.
 */
package com.garlano.ituner.repositories.search

import com.garlano.mytuner.dataprovider.api.APIResponse

class SearchResult(
    val searchUuid: String?,
    val stations: List<Long>,
    val podcasts: List<APIResponse.APIPodcast>
) {
    constructor(): this(null, emptyList(), emptyList())
}
