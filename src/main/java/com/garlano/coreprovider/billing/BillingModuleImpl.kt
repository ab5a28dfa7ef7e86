/*
 * Wraps the Play Billing client to connect, learn whether the app is already unlocked, and sell
 * one-time in-app products. connect builds the client and starts the connection. When setup
 * succeeds, queryPurchasedItems runs in a coroutine and tells the stored init listener whether any
 * owned product is in the unlock set. purchaseInApp picks one of two product-lookup paths from a
 * feature check, caches the looked-up price in skuPrices and launches the billing flow. The client
 * then delivers results to onPurchaseFinished, which verifies and acknowledges purchases through
 * handlePurchase and notifies purchase listeners with the cached price.
 */
package com.garlano.coreprovider.billing

import android.app.Application
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.billing.security.Security
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Needs a non-blank base64PublicKey: with a blank key connect returns early, the client stays null
 * and nothing else can proceed.
 */
class BillingModuleImpl(
    private val context: Application,
    skusForAppUnlock: List<String>,
    private val base64PublicKey: String
) : BillingModule() {

    /**
     * Null until connect runs with a non-blank key. queryPurchasedItems and the coroutine bodies
     * dereference it with !!, so they depend on connect having run first.
     */
    private var billingClient: BillingClient? = null
    /**
     * Turned into a set so the unlock check in queryPurchasedItems is a membership test; duplicate
     * ids in the given list collapse into one.
     */
    private val skusForAppUnlock: Set<String> = skusForAppUnlock.toSet()
    /**
     * Each setup or purchase lookup overwrites this, so disconnect cancels only the most recently
     * stored job.
     */
    private var queryJob: Job? = null
    /**
     * Price cache keyed by product id. It is written from GlobalScope coroutines during purchase
     * lookups and read in handlePurchase when results arrive. A product bought without a lookup in
     * this instance has no entry, so listeners receive null for its price.
     */
    private var skuPrices: ConcurrentHashMap<String, AppSkuPrice> = ConcurrentHashMap()
    /**
     * False before connect, after a connect with a blank key, and until the client itself reports
     * ready.
     */
    override val isInitialized: Boolean
        get() = billingClient?.isReady ?: false

    /**
     * The listener is stored before startConnection because onBillingInitialized later reaches it
     * through queryPurchasedItems.
     */
    override fun connect(listener: InitListener) {
        if (base64PublicKey.isBlank()) {
            return
        }

        billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(onPurchaseFinished)
            .build()

        Timber.d("Initializing billing client...")
        this.initListener = listener
        billingClient!!.startConnection(onBillingInitialized)
    }

    /**
     * Ends the connection but keeps the client reference, so later null checks in purchaseInApp
     * still pass. Also cancels the stored lookup job.
     */
    override fun disconnect() {
        billingClient?.also {
            Timber.d("Ending connection...")
            it.endConnection()
        }
        queryJob?.cancel()
        queryJob = null
    }

    /**
     * The feature check decides the path: FEATURE_NOT_SUPPORTED uses the sku-details lookup and OK
     * uses the product-details lookup. Any other code is only logged, so the caller gets no
     * feedback.
     */
    override fun purchaseInApp(activity: FragmentActivity, sku: String) {
        if (billingClient == null) {
            showErrorToast(activity, "Billing client not initialized")
            return
        }

        Timber.d("Launching billing flow... for activity => ${activity.componentName}")

        // TODO double check this
        val result = billingClient!!.isFeatureSupported("fff")
        when (result.responseCode) {
            // new API not available
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Timber.d("Using deprecated billing API")
                deprecatedPurchaseInApp(activity, sku)
            }
            // all good
            BillingClient.BillingResponseCode.OK -> {
                Timber.d("Using new billing API")
                versionFivePurchaseInApp(activity, sku)
            }
            else -> {
                Timber.d("Unable to launch purchase: ${result.debugMessage}")
            }
        }
    }

    /**
     * Re-runs the owned-purchase query so the init listener is called again. This launched job is
     * not stored in queryJob, so disconnect does not cancel it.
     */
    fun verifyPendingTransactions(activity: FragmentActivity) {
        if (billingClient == null) {
            showErrorToast(activity, "Billing client not initialized")
            return
        }

        GlobalScope.launch {
            queryPurchasedItems()
        }
    }

    /**
     * Fetches owned in-app purchases and keeps only those in PURCHASED state, so pending ones
     * never unlock. It flattens their product ids and reports true if any id is in
     * skusForAppUnlock. Example: purchases [A purchased, B pending] with unlock set {B} report
     * false. On a non-OK result it returns without calling the listener at all.
     */
    internal suspend fun queryPurchasedItems() {
        val before = System.nanoTime()
        val result = billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        // Nanoseconds divided by one million gives milliseconds as a double; for example,
        // 2,500,000 ns logs 2.5 ms.
        val elapsedMS = (System.nanoTime() - before) / 1000000.0
        Timber.i("Init querying purchases elapsed time: $elapsedMS ms")

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w("Billing client was null or result code (${result.billingResult.responseCode}) was bad - quitting")
            return
        }

        Timber.d("Query inventory SUCCESS")
        val skus = result.purchasesList.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
        }.flatMap {
            it.products
        }

        var anySkuUnlocked = false
        for (sku in skus) {
            if (skusForAppUnlock.contains(sku)) {
                anySkuUnlocked = true
                break
            }
        }

        initListener.onInit(anySkuUnlocked)
    }

    /**
     * Looks up one product's details, then launches the flow only if the activity is still
     * resumed. The lookup suspends, so the screen may no longer be in the foreground when it
     * finishes.
     */
    private fun deprecatedPurchaseInApp(activity: FragmentActivity, sku: String) {
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(listOf(sku))
            .setType(BillingClient.SkuType.INAPP)
            .build()

        queryJob = GlobalScope.launch {
            val res = billingClient!!.querySkuDetails(params)
            if (isServiceUnavailable(res)) {
                showErrorToast(activity, "Billing service unavailable")
                return@launch
            }
            // The query asks for a single id, so only the first returned detail is used.
            val skuDetails = res.skuDetailsList?.firstOrNull()
            if (skuDetails == null) {
                Timber.e("SKU $sku doesn't exist, ignoring purchase")
                return@launch
            }
            if (activity.lifecycle.currentState != Lifecycle.State.RESUMED) {
                return@launch
            }

            // The price is cached before launching so that handlePurchase can pass it to listeners
            // when the purchase result arrives.
            skuPrices[sku] = AppSkuPrice(
                sku,
                priceMicros = skuDetails.priceAmountMicros,
                currencyCode = skuDetails.priceCurrencyCode
            )

            val billingParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
            billingClient!!.launchBillingFlow(activity, billingParams)
        }
    }

    /**
     * Follows the same sequence as deprecatedPurchaseInApp but uses the product-details API. A
     * product without one-time offer details still launches the flow, but leaves no cached price.
     */
    private fun versionFivePurchaseInApp(activity: FragmentActivity, sku: String) {
        val ids = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(ids)
            .build()

        queryJob = GlobalScope.launch {
            val res = billingClient!!.queryProductDetails(params)
            if (isServiceUnavailable(res)) {
                showErrorToast(activity, "Billing service unavailable")
                return@launch
            }
            val product = res.productDetailsList?.firstOrNull()
            if (product == null) {
                Timber.e("SKU $sku doesn't exist, ignoring purchase")
                return@launch
            }
            if (activity.lifecycle.currentState != Lifecycle.State.RESUMED) {
                return@launch
            }

            val skuDetails = product.oneTimePurchaseOfferDetails
            if (skuDetails != null) {
                skuPrices[sku] = AppSkuPrice(
                    sku,
                    priceMicros = skuDetails.priceAmountMicros,
                    currencyCode = skuDetails.priceCurrencyCode
                )
            }

            val billingParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .build()

            val flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(listOf(billingParams))
                .build()

            billingClient!!.launchBillingFlow(activity, flowParams)
        }
    }

    /**
     * Pending purchases are only logged, and other states fall through the when untouched. A
     * purchased item that is already acknowledged, or whose signature fails local verification, is
     * dropped without notifying anyone. Otherwise it requests acknowledgement without waiting for
     * the outcome, then notifies listeners with the cached price of the purchase's first product
     * id, or null.
     */
    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> {
                Timber.i("PENDING purchase with sku=${purchase.products.joinToString()}")
            }
            Purchase.PurchaseState.PURCHASED -> {
                if (purchase.isAcknowledged || !verifyPurchaseLocally(purchase)) {
                    return
                }

                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient!!.acknowledgePurchase(params) {
                }

                val skuId = purchase.products.firstOrNull()
                notifyAppPurchased(
                    skuId?.let { skuPrices[it] }, false
                )
            }
        }
    }

    /**
     * On success it cancels any earlier job and starts the owned-purchase query. On failure it
     * only logs, so the init listener is never called.
     */
    private val onBillingInitialized = object : BillingClientStateListener {
        override fun onBillingSetupFinished(result: BillingResult) {
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                Timber.d("Billing setup SUCCESS. Querying inventory...")
                queryJob?.cancel()
                queryJob = GlobalScope.launch {
                    queryPurchasedItems()
                }
            } else {
                Timber.e("Billing setup FAILED (responseCode=${result.responseCode}): ${result.debugMessage}")
            }
        }

        override fun onBillingServiceDisconnected() {
            Timber.w("Billing service DISCONNECTED.")
        }
    }

    /**
     * Returns true only when Security.verifyPurchase accepts the signed JSON. An IOException is
     * logged and falls through to the same false result as a bad signature.
     */
    private fun verifyPurchaseLocally(purchase: Purchase): Boolean {
        try {
            Timber.d("Verifying purchase...")
            if (Security.verifyPurchase(
                    base64PublicKey,
                    purchase.originalJson,
                    purchase.signature)
            ) {
                Timber.d("Got a verified purchase: $purchase")
                return true
            }
        } catch (e: IOException) {
            Timber.e("Got an exception trying to validate a purchase: $e")
        }

        Timber.i("Got a purchase: $purchase but signature is bad. Skipping...")
        return false
    }

    /**
     * alreadyOwned is true only on the ITEM_ALREADY_OWNED path, which passes no price.
     */
    private fun notifyAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) {
        for (listener in getPurchaseListeners()) {
            listener.onAppPurchased(appSkuPrice, alreadyOwned)
        }
    }

    /**
     * Only an OK result processes the delivered purchases, and a null list on OK does nothing.
     * ITEM_ALREADY_OWNED notifies listeners without a price. Every other code, including a user
     * cancel, is only logged.
     */
    private val onPurchaseFinished = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach {
                    handlePurchase(it)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Timber.i("onPurchasesUpdated() - user cancelled the purchase flow, ignoring event")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Timber.w("onPurchasesUpdated() - item already owned")
                notifyAppPurchased(null, true)
            }
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Timber.e("onPurchasesUpdated() - item is not available for purchase")
            }
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Timber.e("onPurchasesUpdated() - error with selected payment method")
            }
            else -> Timber.w("onPurchasesUpdated() got unknown resultCode: ${result.responseCode}")
        }
        Timber.d("onPurchasesUpdated() finished executing")
    }

    /**
     * Assigned in connect. Because it is lateinit, queryPurchasedItems would throw if it ran
     * before connect assigned it.
     */
    private lateinit var initListener: InitListener

    // Removes all purchases made using usual flow
    private suspend fun removeTestPurchases() {
        val result = billingClient!!.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )

        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w("Billing client was null or result code (${result.billingResult.responseCode}) was bad - quitting")
            return
        }

        Timber.d("Query inventory SUCCESS")
        result.purchasesList.filter {
            it.purchaseState == Purchase.PurchaseState.PURCHASED
        }.forEach {
            removePurchase(it)
        }

        initListener.onInit(false)
    }

    private fun removePurchase(purchase: Purchase) {
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()

        billingClient!!.consumeAsync(params) {responseCode, _ ->
            Timber.d("Consumed old in-app => $responseCode")
        }
    }

    companion object
}
