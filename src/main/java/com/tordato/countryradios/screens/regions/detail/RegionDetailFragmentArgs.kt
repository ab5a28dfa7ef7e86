/*
 * Rebuilds the region detail screen's arguments from a Bundle. fromBundle requires a region id and
 * a non-null region name, and throws IllegalArgumentException if either key is missing or the name
 * is null.
 */
package com.tordato.countryradios.screens.regions.detail

import android.os.Bundle

data class RegionDetailFragmentArgs(
        val argRegionId: Long,
        val argRegionName: String
) {
    companion object {
        fun fromBundle(bundle: Bundle): RegionDetailFragmentArgs {
            // This makes any unparceling use this class's class loader.
            bundle.classLoader = RegionDetailFragmentArgs::class.java.classLoader
            val __argRegionId : Long
            // The key is checked first because getLong returns 0 for an absent key, which would
            // look like a real id.
            if (bundle.containsKey("argRegionId")) {
                __argRegionId = bundle.getLong("argRegionId")
            } else {
                throw IllegalArgumentException("Required argument \"argRegionId\" is missing and does not have an android:defaultValue")
            }
            val __argRegionName : String?
            if (bundle.containsKey("argRegionName")) {
                __argRegionName = bundle.getString("argRegionName")
                // The key can be present with a null value, for example after putString(key,
                // null).
                if (__argRegionName == null) {
                    throw IllegalArgumentException("Argument \"argRegionName\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"argRegionName\" is missing and does not have an android:defaultValue")
            }
            return RegionDetailFragmentArgs(__argRegionId, __argRegionName)
        }
    }
}
