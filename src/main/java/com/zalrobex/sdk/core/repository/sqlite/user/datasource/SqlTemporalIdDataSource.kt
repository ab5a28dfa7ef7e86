/*
 * Persists temporal ids as TemporalIdEntity rows, each holding an rlp id, an id string and a
 * creation timestamp in milliseconds. save maps a TemporalIdInfo onto a new entity. The reads
 * return every row, or only the rows whose rlp_id column equals the given value, and give an empty
 * list on any exception.
 */
package com.zalrobex.sdk.core.repository.sqlite.user.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.user.UserOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.user.model.TemporalIdEntity
import com.zalrobex.weplansdk.TemporalIdDataSource
import com.zalrobex.weplansdk.TemporalIdInfo
import kotlin.collections.emptyList

internal class SqlTemporalIdDataSource(context: Context) :
    UserOrmLiteBasicDataSource<TemporalIdEntity>(context, TemporalIdEntity::class.java),
    TemporalIdDataSource {

    /**
     * Every element must be a TemporalIdEntity, because any other type throws ClassCastException
     * before deletion starts. Rows are removed in one batch by their database ids.
     */
    override fun deleteData(elements: List<*>) = deleteBatch(elements.map { (it as TemporalIdEntity).getDatabaseId() })

    override fun getAll(): List<TemporalIdEntity> {
        return try {
            dao.queryForAll()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Synchronized on this instance. Only this reader takes the lock, so the other methods can run
     * at the same time as it.
     */
    @Synchronized
    override fun getAllByRlp(rlpId: Int): List<TemporalIdEntity> {
        return try {
            dao.queryBuilder().where().eq("rlp_id", rlpId).query()
        } catch (e: Exception) {
            emptyList()
        }
    }

    override fun save(temporalIdInfo: TemporalIdInfo) {
        TemporalIdEntity().apply {
            setIdRlp(temporalIdInfo.rlpId)
            setUlid(temporalIdInfo.id)
            setCreationTimestamp(temporalIdInfo.creationDate.millis)
        }.also {
            saveRaw(it)
        }
    }


}
