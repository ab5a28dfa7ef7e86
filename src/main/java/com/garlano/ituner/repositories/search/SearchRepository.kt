/*
 * Contract for catalogue search. searchSingle returns a flat list and search returns a
 * SearchResult or null. searchFeedback reports which result was clicked, by its position, its type
 * and its object id.
 */
package com.garlano.ituner.repositories.search

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

/** Catalogue search through the API. */
interface SearchRepository {
    fun searchSingle(searchText: String, deviceToken: String): List<UserSelectable>
    fun search(searchText: String, deviceToken: String): SearchResult?
    fun searchFeedback(searchUuid: String, clickedPosition: Int, type: SearchFeedbackType, objectId: Long)
}
