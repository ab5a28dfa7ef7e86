/*
 * Persists one video test in the video table: the inherited event context plus a host test id, an
 * origin code and the video analysis as JSON. setCustomData writes all three. The getters fall
 * back to an empty id, OriginType.Unknown and VideoAnalysisItem.Default when a column is missing
 * or does not match.
 */
package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.OriginType
import com.zalrobex.weplansdk.VideoAnalysisItem
import com.zalrobex.weplansdk.VideoInfoSyncable
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "video")
class VideoEntity : EventSyncableEntity<VideoInfoSyncable>(), VideoInfoSyncable {

    object Field {
        const val HOST_TEST_ID = "hostTestId"
        const val ORIGIN = "origin"
        const val VIDEO = "video"
    }

    @DatabaseField(columnName = Field.HOST_TEST_ID)
    private var hostTestIdValue: String = ""

    @DatabaseField(columnName = Field.ORIGIN)
    private var kpiOrigin: Int = OriginType.Unknown.value

    @DatabaseField(columnName = Field.VIDEO)
    private var video: String? = null

    override val hostTestId: String
        get() = hostTestIdValue

    override val origin: OriginType
        get() = OriginType.values().firstOrNull { it.value == kpiOrigin } ?: OriginType.Unknown

    override val videoAnalysis: VideoAnalysisItem
        get() = EntityJson.from(video, VideoAnalysisItem::class.java) ?: VideoAnalysisItem.Default

    /**
     * All three columns are always written, since none of the source values is nullable.
     */
    override fun setCustomData(syncableInfo: VideoInfoSyncable) {
        hostTestIdValue = syncableInfo.hostTestId
        kpiOrigin = syncableInfo.origin.value
        video = EntityJson.to(syncableInfo.videoAnalysis, VideoAnalysisItem::class.java)
    }

    val id: Int
        get() = rowId

}
