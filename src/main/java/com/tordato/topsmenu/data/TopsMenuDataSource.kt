/*
 * Contract for passing the two consent flags to a menu data source.
 */
package com.tordato.topsmenu.data

internal interface TopsMenuDataSource {
    fun changeConsent(enoughConsents: Boolean, degradedConsents: Boolean)
}
