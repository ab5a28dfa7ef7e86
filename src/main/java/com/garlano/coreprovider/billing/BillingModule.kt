/*
 * Defines the billing contract. Subclasses handle connecting, disconnecting and launching in-app
 * purchases, while the base class keeps the list of purchase listeners. The companion factory
 * always returns a BillingModuleImpl built from the application, the unlock SKU list and a public
 * key. Callers connect with an InitListener and register PurchaseListeners to hear about
 * purchases.
 */
package com.garlano.coreprovider.billing

import android.app.Application

import androidx.fragment.app.FragmentActivity

import com.garlano.coreprovider.billing.model.AppSkuPrice

import java.util.ArrayList

abstract class BillingModule {

    companion object {
        /**
         * @return a [BillingModuleImpl] instance
         */
        @JvmStatic
        fun getComponent(
            context: Application,
            appUnlockSkus: List<String>,
            publicKey: String
        ): BillingModule {
            return BillingModuleImpl(context, appUnlockSkus, publicKey)
        }
    }

    abstract val isInitialized: Boolean

    abstract fun connect(listener: InitListener)

    abstract fun disconnect()

    abstract fun purchaseInApp(activity: FragmentActivity, sku: String)

    interface PurchaseListener {

        fun onAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean)
    }

    interface InitListener {

        fun onInit(appWasPurchased: Boolean)
    }

    private val purchaseListenerList: MutableList<PurchaseListener> = ArrayList()

    fun addPurchaseListener(listener: PurchaseListener) {
        // A listener that is already registered is ignored, so each listener appears at most once.
        if (!purchaseListenerList.contains(listener)) {
            purchaseListenerList.add(listener)
        }
    }

    fun removePurchaseListener(listener: PurchaseListener) {
        purchaseListenerList.remove(listener)
    }

    /**
     * Returns the live list itself, not a copy. It is a plain ArrayList with no synchronization.
     */
    fun getPurchaseListeners() = purchaseListenerList
}
