/*
 * Keeps access tokens in the user database through OrmLite. get returns the row with the largest
 * id_account_info, taking the first row of a descending sort, or null after logging an
 * SQLException. save loads that latest row, replaces its token with the new one and writes the
 * same row back.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.AccessToken
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.AccessToken2
import com.zalrobex.weplansdk.AccessTokenDataSource
import java.sql.SQLException

class OldAccessTokenDataSource(context: Context) :
    UserOrmLiteBasicDataSource<AccessToken>(context, AccessToken::class.java),
    AccessTokenDataSource<AccessToken> {

    override fun get(): AccessToken? {
        return try {
            val queryOrderBy = "id_account_info"
            dao
                .queryBuilder()
                // Order by descending order
                .orderBy(queryOrderBy, false)
                .queryForFirst()
        } catch (e: SQLException) {
            Logger.Log.error(e, "Error getting CellData")
            null
        }
    }

    /**
     * Only the pair's second element, the new token, is used; the first element is ignored.
     */
    override fun save(data: Pair<*, AccessToken2>) {
        val accessToken = get()?.apply {
            updateToken(data.second)
        }
        dao.createOrUpdate(accessToken)
    }

    override fun remove(token: AccessToken) {
        dao.delete(token)
    }
}
