/*
 * Applies the user's choice between grid and list presentation. It stores the flag under the grid
 * preference key, sends a presentation-type-changed event, and then reports the choice to
 * analytics.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.garlano.mytuner.dataprovider.helpers.EventsHelper
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R

class ChangeListingTypeUseCase(
    private val application: Application,
    private val analyticsManager: AnalyticsManager2
) {

    operator fun invoke(isGrid: Boolean) {
        PreferencesHelpers.setBooleanSetting(
            application,
            R.string.pref_key_best_list_is_grid,
            isGrid
        )
        EventsHelper.sendEvent(application, "com.garlano.mytuner.events.LIST_PRESENTATION_TYPE_CHANGED")

        // Analytics gets exactly one call per change, matching the chosen layout.
        if (isGrid) {
            analyticsManager.clickedListingGrid()
        } else {
            analyticsManager.clickedListingList()
        }
    }
}
