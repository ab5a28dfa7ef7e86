/*
 * Declares the operations for marking a user-selectable item as recent or favorite and for
 * checking it, apart from the storage behind them.
 */
package com.garlano.ituner.media.service2.dependencies.database

import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

interface RecentFavoritesDatabase {

    fun createRecent(userSelectable: UserSelectable)

    fun isFavorite(userSelectable: UserSelectable): Boolean

    fun isRecent(userSelectable: UserSelectable): Boolean

    fun toggleFavoriteSync(userSelectable: UserSelectable): Boolean

}
