/*
 * Fulfils the recent/favorite contract by passing each call to a static method of
 * UserSelectedEntity, along with the application's shared DAO session. The session is read from
 * MyApplication on every call rather than stored in a field. Only the favorite toggle adds
 * anything: it reports an analytics event when the entity method returns true.
 */
package com.garlano.ituner.media.service2.dependencies.database

import android.content.Context

import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity

/**
 * Wrapper class for the static methods of [UserSelectedEntity] class.
 */
class RecentFavoritesDatabaseImpl(
        private val context: Context,
        private val appCodename: String,
        private val analyticsManager: AnalyticsManager2) : RecentFavoritesDatabase {

    override fun createRecent(userSelectable: UserSelectable) {
        UserSelectedEntity.createRecent(context, MyApplication.getInstance().daoSession, userSelectable)
    }

    override fun isFavorite(userSelectable: UserSelectable): Boolean {
        return UserSelectedEntity.isFavorite(MyApplication.getInstance().daoSession, userSelectable)
    }

    override fun isRecent(userSelectable: UserSelectable): Boolean {
        return UserSelectedEntity.isRecent(MyApplication.getInstance().daoSession, userSelectable)
    }

    override fun toggleFavoriteSync(userSelectable: UserSelectable): Boolean {
        val result = UserSelectedEntity.toggleAsFavoriteAndSync(context,
                MyApplication.getInstance().daoSession,
                userSelectable)

        // The analytics event fires only on a true result from the entity method; a false result
        // is returned without logging.
        if (result)
            analyticsManager.addedToFavorites()

        return result
    }

}
