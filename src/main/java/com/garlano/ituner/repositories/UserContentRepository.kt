/*
 * Gives callers one place to read and change the user's favorites and recently played items,
 * passing each request to UserSelectedEntityQueries with the app's database session. Reads come
 * back sorted here, and writes also pass the application context.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntityQueries

class UserContentRepository {

    /**
     * Favorites with a lower order come first, and ties come newest first. Example: (order 0, t
     * 5), (order 1, t 20), (order 0, t 9) sort to (0, 9), (0, 5), (1, 20).
     */
    private val sortByPreferenceAndTimestamp: Comparator<UserSelectedEntity> by lazy {
        compareBy<UserSelectedEntity> { it.order }.thenByDescending { it.timestamp }
    }

    private val sortByTimestamp: Comparator<UserSelectedEntity> by lazy {
        compareByDescending<UserSelectedEntity> { it.timestamp }
    }

    /**
     * Both are getters, so each call fetches the current application instance and session rather
     * than holding one.
     */
    private val context get() = MyApplication.getInstance()
    private val session: DaoSession get() = MyApplication.getInstance().daoSession

    fun getFavorites(): List<UserSelectedEntity> {
            val favorites = UserSelectedEntityQueries.getAllFavorites(session)
            return favorites.sortedWith(sortByPreferenceAndTimestamp)
        }

    fun changeFavorites(
        @Suppress("SameParameterValue") deleteIds: List<Long>,
        favorites: List<UserSelectedEntity>
    ) {
        UserSelectedEntityQueries.changeFavoritesAndSync(context, session, deleteIds, favorites)
    }

    fun isFavorite(selectable: UserSelectable) = UserSelectedEntityQueries.isFavorite(session, selectable)

    fun toggleFavorite(selectable: UserSelectable): Boolean {
        return UserSelectedEntityQueries.toggleAsFavoriteAndSync(context, session, selectable)
    }

    /**
     * Unlike toggleFavorite, the caller picks the outcome: true creates the favorite and false
     * deletes it.
     */
    fun setIsFavorite(selectable: UserSelectable, isFavorite: Boolean) {
        if (isFavorite) {
            UserSelectedEntityQueries.createFavoriteAndSync(context, session, selectable)
        } else {
            UserSelectedEntityQueries.deleteFavoriteAndSync(context, session, selectable)
        }
    }

    fun getRecents(): List<UserSelectedEntity> {
            val recents = UserSelectedEntityQueries.getAllRecent(session)
            // Newest first; recents have no order key.
            return recents.sortedWith(sortByTimestamp)
        }

    fun getFirstRecent(): UserSelectedEntity? =
        UserSelectedEntityQueries.getFirstRecent(session)

    /**
     * Same lookup, limited to the RADIO media type.
     */
    fun getFirstRecentRadio(): UserSelectedEntity? =
        UserSelectedEntityQueries.getFirstRecent(session, listOf(UserSelectedEntity.MediaType.RADIO))

    fun isRecent(selectable: UserSelectable): Boolean {
        return UserSelectedEntityQueries.isRecent(session, selectable)
    }

    fun createRecent(selectable: UserSelectable) {
        UserSelectedEntityQueries.createRecentAndSync(context, session, selectable)
    }

}
