package com.zalrobex.weplansdk

import com.zalrobex.utils.date.WeplanDate

interface WebSettingsRepository {
    fun getSettings(): WebSettings
    fun saveSettings(settings: WebSettings)
    fun getLastAnalysisDate(): WeplanDate
    fun saveLastAnalysisDate(date: WeplanDate)
}
