/*
 * Counts a play click by bumping the smartphone zapping counter on the application's usage
 * tracker, inside a coroutine scope when invoked.
 */
package com.tordato.countryradios.common.usecases

import com.tordato.countryradios.CountryRadiosApplication

import kotlinx.coroutines.coroutineScope

class ClickedPlayUseCase(
    private val application: CountryRadiosApplication,
) {
    suspend operator fun invoke() {
        coroutineScope {
            val appUsageTrackerModule = application.appUsageTrackerModule
            appUsageTrackerModule.incrementSmartphoneZappingCounter()
        }
    }
}
