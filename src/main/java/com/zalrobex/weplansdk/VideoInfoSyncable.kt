/*
 * A video test record tied to a host test and an origin.
 */
package com.zalrobex.weplansdk

/** One video test and its analysis. */
interface VideoInfoSyncable : EventualDatableKpi, Syncable {
    val hostTestId: String
    val origin: OriginType
    val videoAnalysis: VideoAnalysisItem
}
