/*
 * Checks that a rejection sent through InMobiGdprManager lands in the consent bundle the InMobi
 * SDK keeps, with its region flag following DefaultAdsConsentModule.
 */
package com.garlano.coreprovider.consent

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.ads.networks.inmobi.InMobiGdprManager
import com.inmobi.sdk.InMobiSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.inmobi.commons.core.utilities.b.e as InMobiGdprInfo

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InMobiConsentTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun consentChangeReachesTheInMobiSdk() {
        val consent = DefaultAdsConsentModule(app, "")
        // The manager is given the consent module before any update is sent.
        InMobiGdprManager.init(consent)

        InMobiGdprManager.updateConsentRejected()

        // The SDK keeps the consent it was given in GDPRInfo (obfuscated as b.e), read back with a().
        val sent = InMobiGdprInfo.a()!!
        assertEquals(false, sent.getBoolean(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE))
        // The expected value is taken from the module itself, so the test holds both inside and
        // outside the EEA.
        assertEquals(if (consent.isUserInsideEea()) "1" else "0", sent.getString("gdpr"))
    }
}
