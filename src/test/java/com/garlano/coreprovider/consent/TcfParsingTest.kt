/*
 * Checks how IABTCFUtils reads the IAB TCF strings kept in default SharedPreferences, where the
 * character at position n stands for purpose or vendor n. It also checks the decoding of Google's
 * additional-consent string.
 */
package com.garlano.coreprovider.consent

import android.app.Application
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.consent.iab.IABTCFUtils
import com.garlano.coreprovider.consent.model.AdsMode
import com.garlano.coreprovider.consent.tcfextensions.TcfExtensions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TcfParsingTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun modeFor(consents: String?, legitimateInterests: String?): AdsMode {
        // commit writes synchronously, so getAdsMode reads the new values; putString with null
        // removes the key, which is how the null case is made.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("IABTCF_PurposeConsents", consents)
            .putString("IABTCF_PurposeLegitimateInterests", legitimateInterests)
            .commit()
        return IABTCFUtils.getAdsMode(app)
    }

    @Test
    fun adsModeFollowsThePurposesConsentedOrLegitimate() {
        assertEquals(AdsMode.PERSONALIZED, modeFor("11111111111", "00000000000"))
        // Purpose 1 consented, 3 and 4 refused, 2/7/9/10 by legitimate interest.
        assertEquals(AdsMode.NON_PERSONALIZED, modeFor("10000000000", "01000010110"))
        assertEquals(AdsMode.LIMITED_ADS, modeFor("00000000000", "01000010110"))
        // With these short strings, which stop before purposes past the fourth and the seventh,
        // the result is NONE.
        assertEquals(AdsMode.NONE, modeFor("1111", "0100001"))
        assertEquals(AdsMode.NONE, modeFor(null, "01000010110"))
    }

    @Test
    fun vendorAndPurposeListsUseOneBasedPositions() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("IABTCF_VendorConsents", "0001")
            .putString("IABTCF_PurposeConsents", "1010000000001")
            .commit()
        // Position 4 of 0001 is a 1; vendor 5 lies past the end of the string and counts as not
        // consented.
        assertTrue(IABTCFUtils.hasConsentedToTcfVendor(app, 4))
        assertFalse(IABTCFUtils.hasConsentedToTcfVendor(app, 5))
        // The expected [1, 3] are the positions of the first two ones in the purpose string; the
        // one at position 13 is not listed.
        assertEquals(listOf(1, 3), IABTCFUtils.getTcfVendorConsents(app))
    }

    @Test
    fun googleAdditionalConsentVersionsAreDecoded() {
        // Version 1 lists only consented ids, separated by dots, and carries no disclosure list.
        val v1 = TcfExtensions.decodeGoogleAdditionalConsent("1~7.12.35")
        assertTrue(v1.hasUserConsented("35"))
        assertFalse(v1.wasDisclosed("35"))

        // Version 2 adds a dv. section of ids disclosed without consent; consented ids count as
        // disclosed too.
        val v2 = TcfExtensions.decodeGoogleAdditionalConsent("2~7.12~dv.9.21")
        assertTrue(v2.hasUserConsented("12"))
        assertFalse(v2.hasUserConsented("21"))
        assertTrue(v2.wasDisclosed("21"))
        assertTrue(v2.wasDisclosed("7"))

        val noneDisclosed = TcfExtensions.decodeGoogleAdditionalConsent("2~7~dv.")
        assertFalse(noneDisclosed.wasDisclosed(""))
    }
}
