/*
 * Tests that the native ad wrapper walks its networks in priority order and inflates the first ad
 * that loads into a platform two-line list layout. The premium unit is set to no fill, so the load
 * falls through to the normal unit. The test collects the loaded view through an Rx test observer
 * after idling the main looper, then checks the views' text and visibility, the paid event and the
 * order of requests.
 */
package com.garlano.coreprovider.ads

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.ads.domain.AdSdkNetwork
import com.garlano.coreprovider.ads.domain.PaidAdType
import com.garlano.coreprovider.ads.domain.SimpleAdsConfiguration
import com.garlano.coreprovider.ads.natives.NativeWrapper
import com.garlano.coreprovider.ads.natives.data.NativeAdViewInflater
import com.garlano.coreprovider.ads.natives.factory.DefaultNativeAdsFactory
import com.google.android.gms.ads.AdStandIn
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NativeWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The headline fills text1 and the price fills text2; the other slots get id 0.
     */
    private val inflater = NativeAdViewInflater(
        layoutRes = android.R.layout.simple_list_item_2,
        iconFrameId = 0,
        iconViewId = 0,
        mediaViewId = 0,
        headlineViewId = android.R.id.text1,
        callToActionViewId = 0,
        priceViewId = android.R.id.text2,
    )

    @Test
    fun firstNetworkWithAnAdFillsTheLayout() {
        // Cleared here because this class has no @Before to do it.
        resetAdServer()
        AdStandIn.noFillAdUnits += "native-premium"
        val paid = RecordingPaidListener()
        val factory = DefaultNativeAdsFactory(
            listOf(
                SimpleAdsConfiguration("admob_premium", AdSdkNetwork.ADMOB, "native-premium"),
                SimpleAdsConfiguration("admob", AdSdkNetwork.ADMOB, "native-normal"),
            ),
            listOf("admob_premium", "admob"),
            { false }
        )

        // test() subscribes and records emitted values; nothing is emitted until the looper runs.
        val result = NativeWrapper(factory, paid).loadAd(app, flagNonPersonalized = true, viewInflater = inflater).test()
        idleMain()

        // Exactly one view must be emitted, and it must be a NativeAdView.
        val view = result.values().single() as NativeAdView
        assertEquals("Ad", view.findViewById<TextView>(android.R.id.text1).text.toString())
        assertEquals(View.GONE, view.findViewById<TextView>(android.R.id.text2).visibility)
        // One NATIVE paid event is reported, for the ad that filled.
        assertEquals(listOf(PaidAdType.NATIVE), paid.events.map { it.first })
        // The premium unit is tried first and fails; the normal unit fills, and no further request
        // follows.
        assertEquals(listOf("native-premium", "native-normal"), AdStandIn.requests.map { it.key })
    }
}
