/*
 * Gives this screen the graph-wide action to the reorder-favorites destination by delegating to
 * the main graph's directions.
 */
package com.tordato.countryradios.screens.favoritesrecents

import androidx.navigation.NavDirections
import com.tordato.countryradios.CrNavGraphMainDirections

abstract class FavoritesRecentsFragmentDirections private constructor() {
    companion object {
        fun actionGlobalToReorderFavorites(): NavDirections = CrNavGraphMainDirections.actionGlobalToReorderFavorites()
    }
}
