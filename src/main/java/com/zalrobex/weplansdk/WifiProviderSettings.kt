package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

/** Where wifi providers are looked up, and how long an unknown one stays valid. */
interface WifiProviderSettings {
    val remoteDatabaseDate: WeplanDate
    val isSsidInfoEnabled: Boolean
    val ipProviderUrlList: List<String>
    val validDaysForUnknownWifi: Int

    object Default : WifiProviderSettings {
        override val remoteDatabaseDate: WeplanDate = WeplanDate(0L)
        override val isSsidInfoEnabled: Boolean = false
        override val ipProviderUrlList: List<String> = emptyList()
        override val validDaysForUnknownWifi: Int = 7
    }
}
