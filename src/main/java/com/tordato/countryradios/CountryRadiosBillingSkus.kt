/*
 * Holds the SKU IDs that unlock the app's pro upgrade.
 */
package com.tordato.countryradios

object CountryRadiosBillingSkus {

    val APP_UNLOCK_SKUS = mutableListOf(
        "pro_upgrade",
        "pro_upgrade_sale",
    )
}
