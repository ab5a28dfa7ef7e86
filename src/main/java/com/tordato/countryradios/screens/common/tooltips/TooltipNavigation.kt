package com.tordato.countryradios.screens.common.tooltips

import com.garlano.ituner.MyApplication
import com.tordato.countryradios.remoteconfig.CountryRadiosUIRemoteConfig
import com.tordato.countryradios.screens.common.tooltips.parsing.TooltipData
import com.tordato.countryradios.screens.main.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/*
Simple util object to verify if a tooltip is ready to be shown.
A tooltip is shown when the current session count matches its configured session number.
 */
object TooltipNavigation {

    suspend fun verifySessionTooltip(mainActivity: MainActivity,
                                                remoteConfig: CountryRadiosUIRemoteConfig
    ) = coroutineScope {
        // Session lookup and the persistence check run on IO; the UI call is moved to Main because
        // views may only be touched there.
        launch(Dispatchers.IO) {
            val session = getCurrentSession()
            // Only the first tooltip matching the session is used; if none matches, nothing is
            // shown this session.
            val tooltipData = remoteConfig.getTooltips().firstOrNull { it.showOnSessionNumber == session }
            if (tooltipData != null && canShowTooltip(mainActivity, tooltipData)) {
                // Launch in main thread
                launch(Dispatchers.Main) {
                    showTooltip(mainActivity, tooltipData)
                }
            }
        }
    }

    private fun getCurrentSession(): Int {
        return MyApplication.getInstance().appUsageTrackerModule.sessionsCount
    }

    private fun canShowTooltip(mainActivity: MainActivity, tooltipData: TooltipData): Boolean {
        // 1. Verificar si la data ha sido habilitada
        if (!tooltipData.enabled) return false

        // 2. Verificar si el usuario ha visto anteriormente el tooltip
        val preferenceName = tooltipData.preferenceName
        return TooltipUtils.shouldShowTooltip(mainActivity, preferenceName)
    }

    fun showTooltip(
            mainActivity: MainActivity,
            data: TooltipData
    ) {
        // Verificar si el usuario ha visto anteriormente el tooltip
        val preferenceName = data.preferenceName
        // The check is repeated here because showTooltip is public and can be called without going
        // through verifySessionTooltip.
        if (!TooltipUtils.shouldShowTooltip(mainActivity, preferenceName))
            return

        when (data.screenType) {
            is TooltipData.HighlightHomeTab -> {
                // Tab
                mainActivity.showTooltipHomeTab(
                        data.message,
                        data.screenType,
                        preferenceName
                )
            }
            TooltipData.HighlightMenuFavorites -> {
                mainActivity.showTooltipFavorites(
                        data.message,
                        preferenceName
                )
            }
            TooltipData.HighlightMenuPodcasts -> {
                mainActivity.showTooltipPodcasts(
                        data.message,
                        preferenceName
                )
            }
            TooltipData.HighlightPreferences -> {
                mainActivity.showTooltipPreferences(
                        data.message,
                        preferenceName
                )
            }
            // Unrecognised screen types show nothing, so unknown config entries are ignored.
            TooltipData.Unknown -> {
            }
        }
    }

}
