/*
 * Reads and writes the user-info record through a runtime-exception DAO taken from the shared
 * UserDatabaseHelper. get returns the first row the query yields, with no ordering, or null.
 * update and create both upsert with createOrUpdate.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.database.user.UserDatabaseHelper
import com.zalrobex.sdk.core.repository.sqlite.user.model.UserInfoEntity
import com.zalrobex.utils.logger.Logger
import com.zalrobex.weplansdk.UserInfo
import com.zalrobex.weplansdk.UserInfoDataSource
import java.sql.SQLException

class SqlUserInfoDataSource(context: Context) : UserInfoDataSource<UserInfoEntity> {

    /**
     * The runtime-exception DAO means that no call here declares a checked SQLException.
     */
    private val dao = UserDatabaseHelper.get(context).getRuntimeExceptionDao(UserInfoEntity::class.java)

    override fun get(): UserInfoEntity? {
        return try {
            dao.queryBuilder().queryForFirst()
        } catch (e: SQLException) {
            Logger.Log.error(e, "Error trying to get if data is empty")
            null
        }
    }

    override fun update(data: UserInfoEntity) {
        dao.createOrUpdate(data)
    }

    fun create(userInfo: UserInfo) {
        // Converts the plain UserInfo into a new entity before upserting it, whereas update
        // expects the caller to pass an entity.
        dao.createOrUpdate(UserInfoEntity().invoke(userInfo))
    }
}
