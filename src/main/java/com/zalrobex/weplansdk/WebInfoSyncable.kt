package com.zalrobex.weplansdk

/** One web page test and its analysis. */
interface WebInfoSyncable : EventualDatableKpi, Syncable {
    val hostTestId: String
    val origin: OriginType
    val webAnalysis: WebAnalysis
}
