/*
 * Rebuilds the search results screen's arguments from a navigation Bundle by reading its single
 * contentType integer.
 */
package com.tordato.countryradios.fragments

import android.os.Bundle

data class SearchResultsFullFragmentArgs(
    val contentType: Int
) {
    companion object {
        @Suppress("unused")
        fun fromBundle(bundle: Bundle): SearchResultsFullFragmentArgs {
            bundle.classLoader = SearchResultsFullFragmentArgs::class.java.classLoader
            val __contentType : Int
            // If the key is absent, contentType becomes 0 rather than failing.
            if (bundle.containsKey("contentType")) {
                __contentType = bundle.getInt("contentType")
            } else {
                __contentType = 0
            }
            return SearchResultsFullFragmentArgs(__contentType)
        }
    }
}
