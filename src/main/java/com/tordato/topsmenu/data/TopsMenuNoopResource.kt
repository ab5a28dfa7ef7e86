/*
 * Singleton data source that accepts consent changes and discards them.
 */
package com.tordato.topsmenu.data

@Suppress("UNUSED_PARAMETER")
internal object TopsMenuNoopResource : TopsMenuDataSource {
    override fun changeConsent(enoughConsents: Boolean, degradedConsents: Boolean) {
        // NO-OP-OPERATION
    }
}
