/*
 * Sealed set of search UI actions: selecting an item, or asking for more results of a content
 * type.
 */
package com.tordato.countryradios.screens.search

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

sealed class SearchUiActions {

    data class SelectedListItem(val item: UserSelectable) : SearchUiActions()

    data class ShowMoreResults(val contentType: Int) : SearchUiActions()
}
