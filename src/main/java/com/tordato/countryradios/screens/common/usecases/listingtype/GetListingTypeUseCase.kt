/*
 * Reads the grid flag that ChangeListingTypeUseCase writes and maps it to a ListingType.
 */
package com.tordato.countryradios.screens.common.usecases.listingtype

import android.app.Application
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers
import com.tordato.countryradios.R

object GetListingTypeUseCase {

    /**
     * The default of true gives GRID while the preference has never been set.
     */
    operator fun invoke(application: Application): ListingType =
        if (PreferencesHelpers.getBooleanSetting(
                application,
                R.string.pref_key_best_list_is_grid,
                true
            )
        ) {
            ListingType.GRID
        } else {
            ListingType.LIST
        }
}
