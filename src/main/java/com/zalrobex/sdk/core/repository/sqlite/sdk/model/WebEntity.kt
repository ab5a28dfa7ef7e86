/*
 * Stores one web-analysis result as a row of the "web" table: the host test id, the origin as its
 * enum's Int value, and the whole analysis as JSON text. setCustomData copies a WebInfoSyncable
 * into these columns. The origin and webAnalysis getters rebuild typed values on every read. They
 * fall back to OriginType.Unknown and to an empty analysis when the stored data cannot be mapped
 * back.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.OriginType
import com.zalrobex.weplansdk.WebAnalysis
import com.zalrobex.weplansdk.WebAnalysisError
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WebInfoSyncable
import com.zalrobex.weplansdk.WebTiming
import com.zalrobex.weplansdk.WebTimingDelta
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "web")
class WebEntity: EventSyncableEntity<WebInfoSyncable>(), WebInfoSyncable {

    object Field {
        const val HOST_TEST_ID = "hostTestId"
        const val ORIGIN = "origin"
        const val WEB = "web"
    }

    /**
     * Stored as the enum's Int value and mapped back to OriginType on read; defaults
     * to Unknown until setCustomData runs.
     */
    @DatabaseField(columnName = Field.ORIGIN)
    private var kpiOrigin: Int = OriginType.Unknown.value

    @DatabaseField(columnName = Field.HOST_TEST_ID)
    override var hostTestId: String = ""
        private set

    @DatabaseField(columnName = Field.WEB)
    private var web: String? = null

    override fun setCustomData(syncableInfo: WebInfoSyncable) {
        hostTestId = syncableInfo.hostTestId
        kpiOrigin = syncableInfo.origin.value
        // The analysis is serialized here once and parsed again on each read of webAnalysis, so
        // every read builds a fresh object.
        web = syncableInfo.webAnalysis.toJsonString()
    }

    /**
     * Exposes the base entity's rowId under a public name.
     */
    val id: Int
        get() = rowId

    override val origin: OriginType
        get() = OriginType.values().firstOrNull { it.value == kpiOrigin } ?: OriginType.Unknown

    override val webAnalysis: WebAnalysis
        get() = EntityJson.from(web, WebAnalysis::class.java) ?: EmptyWebAnalysis

    /** The analysis of a row whose column is empty: no page, no timings. */
    private object EmptyWebAnalysis : WebAnalysis {
        override val url: String = ""
        override val width: Int = 0
        override val height: Int = 0
        override val settings: WebAnalysisSettings = WebAnalysisSettings.Default
        override val timing: WebTiming? = null
        override val timingDelta: WebTimingDelta? = null
        override val error: WebAnalysisError? = null
        override fun toJsonString(): String = WebAnalysis.toJsonString(this)
    }

}
