/*
 * Adds a suspending MainActivity step that passes the activity and the application's UI remote
 * config to TooltipNavigation.verifySessionTooltip.
 */
package com.tordato.countryradios.screens.main

import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.screens.common.tooltips.TooltipNavigation

suspend fun MainActivity.initBottomMenuTooltip() {
    TooltipNavigation.verifySessionTooltip(this, CountryRadiosApplication.instance.uiRemoteConfig)
}
