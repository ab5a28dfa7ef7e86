/*
 * Replaces the Play billing client in tests. ShadowBillingClientBuilder intercepts
 * BillingClient.Builder, keeps the listener given to setListener, and makes build return a
 * PlayStoreStandIn wired to it. That instance is recorded in PlayStoreStandIn.current so tests can
 * push purchases. PlayStoreStandIn answers every query synchronously on the calling thread with OK
 * and empty results, and reports every billing flow as cancelled through that listener. It throws
 * for the dialog, reporting and configuration APIs it does not offer.
 */
package com.garlano.coreprovider.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stand-in for the Play Store's billing service, which can't be had here: it connects, knows no products,
 * owns no purchases and every purchase flow ends cancelled. Only a test's own call ([completePurchase])
 * hands the app a purchase.
 */
class PlayStoreStandIn(private val listener: PurchasesUpdatedListener) : BillingClient() {
    /**
     * Connection flag, set by startConnection and cleared by endConnection; isReady and
     * getConnectionState both read it.
     */
    private var ready = false

    /** A purchase arriving from the store, as a test makes it. */
    fun completePurchase(purchase: Purchase) = listener.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))

    /**
     * Builds a BillingResult with only the response code set, used for every reply.
     */
    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Connects at once and calls onBillingSetupFinished before returning, so the caller already
     * sees a ready client inside startConnection.
     */
    override fun startConnection(stateListener: BillingClientStateListener) {
        ready = true
        stateListener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() { ready = false }
    override fun isReady() = ready
    override fun getConnectionState() = if (ready) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    /**
     * Reports every feature as unsupported, whatever is asked.
     */
    override fun isFeatureSupported(feature: String) = result(BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /**
     * The cancellation reaches the PurchasesUpdatedListener before this returns, while the launch
     * itself reports OK.
     */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        return result(BillingResponseCode.OK)
    }

    /**
     * Both purchase query overloads answer OK with an empty list, so the app owns nothing.
     */
    override fun queryPurchasesAsync(params: QueryPurchasesParams, l: PurchasesResponseListener) =
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
    override fun queryPurchasesAsync(skuType: String, l: PurchasesResponseListener) =
        l.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
    /**
     * Product and history queries answer OK with no entries, so no price or past purchase is ever
     * known.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, l: SkuDetailsResponseListener) =
        l.onSkuDetailsResponse(result(BillingResponseCode.OK), emptyList())
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, l: ProductDetailsResponseListener) =
        l.onProductDetailsResponse(result(BillingResponseCode.OK), emptyList())
    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) =
        l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), emptyList())
    override fun queryPurchaseHistoryAsync(skuType: String, l: PurchaseHistoryResponseListener) =
        l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), emptyList())
    /**
     * Acknowledging always succeeds without looking at the purchase.
     */
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) =
        l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    /**
     * Consumption succeeds and echoes the token taken from the params.
     */
    override fun consumeAsync(params: ConsumeParams, l: ConsumeResponseListener) =
        l.onConsumeResponse(result(BillingResponseCode.OK), params.purchaseToken)

    /**
     * Because it returns Nothing, each override below can use it whatever its return type, and
     * every one of them always throws UnsupportedOperationException.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("not offered by the store stand-in")
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = unsupported()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = unsupported()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = unsupported()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unsupported()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unsupported()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unsupported()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unsupported()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unsupported()

    companion object {
        // Set to the most recently built instance by ShadowBillingClientBuilder.build; tests read
        // it after the module has connected.
        var current: PlayStoreStandIn? = null
    }
}

/** Puts the store stand-in behind BillingClient.newBuilder(...).build(). */
@Implements(className = "com.android.billingclient.api.BillingClient\$Builder", isInAndroidSdk = false)
class ShadowBillingClientBuilder {
    /**
     * Robolectric injects the real Builder being shadowed, so setListener can return it and the
     * builder chain keeps working.
     */
    @RealObject
    private lateinit var realBuilder: BillingClient.Builder
    /**
     * Captured in setListener and handed to PlayStoreStandIn by build.
     */
    private var listener: PurchasesUpdatedListener? = null

    /**
     * Replaces the real setListener: the listener is kept in this shadow rather than passed to the
     * real builder.
     */
    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return realBuilder
    }

    /**
     * Skips the real build entirely; the !! throws NullPointerException if setListener was never
     * called on this builder.
     */
    @Implementation
    fun build(): BillingClient = PlayStoreStandIn(listener!!).also { PlayStoreStandIn.current = it }
}
