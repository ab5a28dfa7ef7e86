/*
 * Bundles the region list, selected index and whether states exist.
 */
package com.tordato.countryradios.screens.stations

import com.garlano.ituner.repositories.model.RegionData

data class RegionsUiData(val hasStates: Boolean, val regions: List<RegionData>, val selectedPosition: Int)
