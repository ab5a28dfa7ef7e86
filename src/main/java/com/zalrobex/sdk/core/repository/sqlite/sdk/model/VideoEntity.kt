package com.zalrobex.sdk.core.repository.sqlite.sdk.model

import com.zalrobex.weplansdk.Origin
import com.zalrobex.weplansdk.Video
import com.zalrobex.weplansdk.VideoAnalysis
import com.zalrobex.weplansdk.VideoInfo
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

/**
 * One row per video test; the analysis is stored as a single JSON column.
 */
@DatabaseTable(tableName = "video")
class VideoEntity : EventSyncableEntity<VideoInfo>(), Video {

    object Field {
        const val HOST_TEST_ID = "hostTestId"
        const val ORIGIN = "origin"
        const val VIDEO = "video"
    }

    @DatabaseField(columnName = Field.HOST_TEST_ID)
    private var hostTestIdValue: String = ""

    @DatabaseField(columnName = Field.ORIGIN)
    private var kpiOrigin: Int = Origin.Unknown.value

    @DatabaseField(columnName = Field.VIDEO)
    private var video: String? = null

    override val hostTestId: String
        get() = hostTestIdValue

    override val origin: Origin
        get() = Origin.fromValue(kpiOrigin)

    /**
     * A null column yields the Default analysis, so readers never see null.
     */
    override val videoAnalysis: VideoAnalysis
        get() = video?.let { VideoAnalysis.fromJsonString(it) } ?: VideoAnalysis.Default

    override fun setCustomData(syncableInfo: VideoInfo) {
        hostTestIdValue = syncableInfo.hostTestId
        kpiOrigin = syncableInfo.origin.value
        // The analysis is serialized even when it holds nothing, so rows written here are never
        // null in this column.
        video = syncableInfo.videoAnalysis.toJsonString()
    }

    override val id: Int
        get() = rowId

}
