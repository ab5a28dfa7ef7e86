/*
 * Starts the unlock purchase for the first configured SKU. The source is used only for logging.
 */
package com.garlano.ituner.billing

import androidx.fragment.app.FragmentActivity
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.ituner.MyApplication
import timber.log.Timber

/** Starts the in-app purchase that unlocks the app (the first of the app's unlock products). */
object BillingUseCase {
    @JvmStatic
    fun triggerAppPurchase(billingModule: BillingModule, activity: FragmentActivity, source: String) {
        // When no unlock SKU is configured, it returns without logging or starting a purchase.
        val sku = MyApplication.getInstance().appUnlockSkus.firstOrNull() ?: return
        Timber.d("App purchase started from $source")
        billingModule.purchaseInApp(activity, sku)
    }
}
