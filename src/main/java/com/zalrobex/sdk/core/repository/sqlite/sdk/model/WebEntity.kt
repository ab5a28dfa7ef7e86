package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.KpiOrigin
import com.zalrobex.weplansdk.WebAnalysis
import com.zalrobex.weplansdk.WebSyncable
import com.zalrobex.weplansdk.WebSyncableInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "web")
class WebEntity: EventSyncableEntity<WebSyncableInfo>(), WebSyncable {

    object Field {
        const val HOST_TEST_ID = "hostTestId"
        const val ORIGIN = "origin"
        const val WEB = "web"
    }

    /**
     * Stored as the enum's Int value and mapped back through KpiOrigin.fromInt on read; defaults
     * to Unknown until setCustomData runs.
     */
    @DatabaseField(columnName = Field.ORIGIN)
    private var kpiOrigin: Int = KpiOrigin.Unknown.value

    @DatabaseField(columnName = Field.HOST_TEST_ID)
    override var hostTestId: String = ""
        private set

    @DatabaseField(columnName = Field.WEB)
    private var web: String? = null

    override fun setCustomData(syncableInfo: WebSyncableInfo) {
        hostTestId = syncableInfo.hostTestId
        kpiOrigin = syncableInfo.origin.value
        // The analysis is kept as a JSON string; webAnalysis parses it again on every read.
        web = syncableInfo.webAnalysis.toJsonString()
    }

    val id: Int
        get() = rowId

    override val origin: KpiOrigin
        get() = KpiOrigin.fromInt(kpiOrigin)

    override val webAnalysis: WebAnalysis
        get() = web?.let { WebAnalysis.fromJsonString(it) } ?: WebAnalysis.Empty

}
