/*
 * Persists the SDK config as an entity built by create and saved with createOrUpdate. get returns
 * whichever row a first-row query yields, or null when the table is empty or the query fails.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.datasource

import android.content.Context
import com.zalrobex.sdk.core.repository.sqlite.sdk.SdkDataOrmLiteBasicDataSource
import com.zalrobex.sdk.core.repository.sqlite.sdk.model.SdkConfigEntity
import com.zalrobex.weplansdk.SdkConfig
import com.zalrobex.weplansdk.SdkConfigDataSource

class SqlSdkConfigDataSource(context: Context) :
    SdkDataOrmLiteBasicDataSource<SdkConfigEntity>(context, SdkConfigEntity::class.java),
    SdkConfigDataSource<SdkConfigEntity> {

    override fun create(config: SdkConfig): SdkConfigEntity {
        return SdkConfigEntity().invoke(config)
    }

    override fun get(): SdkConfigEntity? {
        return getFirst()
    }

    override fun save(config: SdkConfig) {
        saveRaw(create(config))
    }

}
