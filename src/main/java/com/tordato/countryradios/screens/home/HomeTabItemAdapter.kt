/*
 * Adapter for one home tab whose order value is chosen from the tab type stored in contentType.
 */
package com.tordato.countryradios.screens.home

import android.content.Context
import com.tordato.countryradios.base.adapters.CountryRadiosAdapter

class HomeTabItemAdapter(context: Context, layoutId: Int) : CountryRadiosAdapter(context, layoutId) {

    var contentType: String? = null


    /**
     * A null contentType gives 1, the same as NEAR_ME, and unknown types give 0, the same as the
     * country top lists.
     */
    override val order : Int get() {
        val tabType = contentType ?: return 1
        return when (tabType) {
            "NEAR_ME"                   -> 1
            "COUNTRY_TOP",
            "REGIONAL_APP_COUNTRY_TOP"  -> 0
            "FAVORITES",
            "RECENTS"                   -> 3
            else                        -> 0
        }
    }

}
