/*
 * Passes its four constructor dependencies to a new SearchViewModel on every create call, whatever
 * class is requested.
 */
package com.tordato.countryradios.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.ituner.repositories.CountryContentRepository
import com.garlano.ituner.repositories.search.SearchRepository
import com.garlano.ituner.usecases.usercontent.RecentFavoritesUseCase

/** Builds the search screens' shared [SearchViewModel]. */
class SearchViewModelFactory(
    private val repository: SearchRepository,
    private val contentRepository: CountryContentRepository,
    private val favoritesUseCase: RecentFavoritesUseCase,
    private val gamesRepository: GamesRepository
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because of erasure: a request for any other class still gets a
     * SearchViewModel and fails where the caller uses it as T.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        SearchViewModel(repository, contentRepository, favoritesUseCase, gamesRepository) as T
}
