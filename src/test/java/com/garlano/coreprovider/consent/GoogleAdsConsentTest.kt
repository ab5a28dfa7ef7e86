/*
 * Exercises GoogleAdsConsent inside and outside the consent region, chosen through the default
 * Locale, which restoreLocale puts back after each test. preloadedConsent registers a preload
 * observer and a consent listener, preloads, and idles the main looper. Afterwards preloads holds
 * the request start and finish, and changes holds the popup, CMP and outside-region events in
 * order. answerForm then opens the form, presses one dialog button and returns the single
 * CmpConsentResult it produced.
 */
package com.garlano.coreprovider.consent

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.consent.listeners.AdsConsentListener
import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import com.garlano.coreprovider.consent.model.AdsMode
import com.garlano.coreprovider.consent.model.CmpConsentResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GoogleAdsConsentTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured when the test object is built, before any test changes it.
     */
    private val defaultLocale = Locale.getDefault()
    private val preloads = mutableListOf<String>()
    private val changes = mutableListOf<Any>()

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun preloadedConsent(locale: Locale): Pair<GoogleAdsConsent, Activity> {
        // Set before anything else is built; with GERMANY the preload reports inside the region,
        // with US outside.
        Locale.setDefault(locale)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val consent = GoogleAdsConsent(app)
        consent.observePreload(object : PreloadConsentListener {
            override fun onRequestStarted() { preloads += "started" }
            override fun onRequestFinished(preloadSuccess: Boolean, insideConsentRegion: Boolean, mustShowForm: Boolean) {
                preloads += "finished $preloadSuccess $insideConsentRegion $mustShowForm"
            }
        })
        consent.addConsentListener(object : AdsConsentListener {
            override fun onCmpPopupDisplayed(triggeredByUser: Boolean) { changes += "popup $triggeredByUser" }
            override fun onCmpConsentChanged(triggeredByUser: Boolean, result: CmpConsentResult) { changes += result }
            override fun onConsentChangedOutsideGdpr(allowPersonalizedAds: Boolean) { changes += "outside $allowPersonalizedAds" }
        })
        consent.preloadConsentInfo(activity)
        idle()
        return consent to activity
    }

    private fun answerForm(consent: GoogleAdsConsent, activity: Activity, button: Int): CmpConsentResult {
        consent.loadAndShowConsentPopup(activity, triggeredByUser = true)
        idle()
        // The form shows as an AlertDialog here, so pressing a button on the latest dialog gives
        // the user's answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
        // single() fails the test if the answer produced no CmpConsentResult or more than one.
        return changes.filterIsInstance<CmpConsentResult>().single()
    }

    @Test
    fun consentInsideRegionIsAskedStoredAndReported() {
        val (consent, activity) = preloadedConsent(Locale.GERMANY)
        // The flags, in order, are: preload succeeded, inside the region, form must be shown.
        assertEquals(listOf("started", "finished true true true"), preloads)
        assertTrue(consent.needsUserConsent())
        // Inside the region no ads may be requested until the form has been answered.
        assertFalse(consent.canRequestAds())

        val result = answerForm(consent, activity, AlertDialog.BUTTON_POSITIVE)

        // The popup event comes before the consent change and carries triggeredByUser true.
        assertEquals("popup true", changes.first())
        assertEquals(AdsMode.PERSONALIZED, result.adsMode)
        assertTrue(result.allowPersonalizedAds)
        // The reported TC string is the same one the consent object exposes afterwards.
        assertEquals(consent.cmpConsentString, result.tcString)
        assertTrue(result.tcString.isNotEmpty())
        assertTrue(result.additionalConsent.hasUserConsented("3234"))
        assertTrue(consent.canRequestAds())
        // Answering stores the time of the answer under KEY_CMP_LAST_ANSWER_TIMESTAMP.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong(KEY_CMP_LAST_ANSWER_TIMESTAMP, 0) > 0)
        // The flag is null here, unlike the false and true seen in the outside-region test.
        assertNull(consent.flagNonPersonalizedAds())
    }

    @Test
    fun refusalInsideRegionLeavesLimitedAds() {
        val (consent, activity) = preloadedConsent(Locale.GERMANY)

        val result = answerForm(consent, activity, AlertDialog.BUTTON_NEGATIVE)

        assertEquals(AdsMode.LIMITED_ADS, result.adsMode)
        assertFalse(result.additionalConsent.hasUserConsented("3234"))
        // The -1 default shows that the key was written, holding 0 after a refusal.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("gad_has_consent_for_cookies", -1))
    }

    @Test
    fun outsideRegionTheAppsOwnChoiceDecides() {
        val (consent, _) = preloadedConsent(Locale.US)
        // Outside the region the preload succeeds with no form to show.
        assertEquals(listOf("started", "finished true false false"), preloads)
        assertFalse(consent.needsUserConsent())
        assertTrue(consent.canRequestAds())
        assertEquals(false, consent.flagNonPersonalizedAds())

        // Outside the region the app's own choice applies without the form; false yields one
        // outside event and turns the non-personalized flag on.
        consent.changeConsentForNotGdprUsers(false)
        idle()

        assertEquals(listOf<Any>("outside false"), changes)
        assertEquals(true, consent.flagNonPersonalizedAds())
    }
}
