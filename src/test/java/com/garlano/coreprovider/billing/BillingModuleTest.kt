/*
 * Tests BillingModule against PlayStoreStandIn, which the ShadowBillingClientBuilder shadow
 * returns from every BillingClient build. connectedModule registers a purchase listener, connects,
 * and polls until onInit has fired, so each test starts from an initialized module. purchases then
 * collects whatever the module reports.
 */
package com.garlano.coreprovider.billing

import android.app.Application
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.Purchase
import com.garlano.coreprovider.billing.model.AppSkuPrice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.security.KeyPairGenerator

/**
 * instrumentedPackages lets Robolectric shadow the billing library's Builder, which lies outside
 * the Android SDK.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = Application::class,
    shadows = [ShadowBillingClientBuilder::class],
    instrumentedPackages = ["com.android.billingclient.api.BillingClient\$Builder"]
)
class BillingModuleTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Each test gets a fresh 1024-bit RSA key, Base64-encoded without line breaks; no purchase in
     * these tests is signed with its private half.
     */
    private val publicKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        .generateKeyPair().public.encoded.let { Base64.encodeToString(it, Base64.NO_WRAP) }
    private val inits = mutableListOf<Boolean>()
    private val purchases = mutableListOf<AppSkuPrice?>()

    private fun connectedModule(): BillingModule {
        val module = BillingModule.getComponent(context = app, appUnlockSkus = listOf("pro"), publicKey = publicKey)
        module.addPurchaseListener(object : BillingModule.PurchaseListener {
            override fun onAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean) { purchases += appSkuPrice }
        })
        module.connect(object : BillingModule.InitListener {
            // inits is written under the same lock the polling loop reads it under.
            override fun onInit(appWasPurchased: Boolean) { synchronized(inits) { inits += appWasPurchased } }
        })
        waitFor { synchronized(inits) { inits.isNotEmpty() } }
        return module
    }

    /**
     * Polls for up to 5 s, running main-looper tasks and sleeping 20 ms between checks; on timeout
     * it returns without failing and leaves the caller's assertion to report it.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    @Test
    fun connectQueriesTheStoreAndFindsTheAppUnpaid() {
        val module = connectedModule()
        // The store owns no purchases, so onInit fires once with false.
        assertEquals(listOf(false), inits)
        assertTrue(module.isInitialized)
    }

    @Test
    fun purchaseFlowForAnUnknownProductEndsWithoutPurchase() {
        val module = connectedModule()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

        module.purchaseInApp(activity, "pro")
        // Gives the module's asynchronous steps time to run, then drains the main looper before
        // checking.
        Thread.sleep(300)
        ShadowLooper.idleMainLooper()

        assertEquals(emptyList<AppSkuPrice?>(), purchases)
    }

    @Test
    fun purchaseWithBadSignatureIsNotReported() {
        connectedModule()

        // Delivers a purchase whose signature was not made with publicKey, so the module must not
        // report it.
        PlayStoreStandIn.current!!.completePurchase(
            Purchase("""{"productId":"pro","purchaseToken":"token","purchaseState":1}""", "c2lnbmF0dXJl")
        )

        assertEquals(emptyList<AppSkuPrice?>(), purchases)
    }
}
