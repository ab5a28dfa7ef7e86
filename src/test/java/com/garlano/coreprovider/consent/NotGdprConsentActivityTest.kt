/*
 * Opens NotGdprConsentActivity and checks its texts, that the policy link starts a view intent,
 * and that the no button stores a refusal and finishes the activity.
 */
package com.garlano.coreprovider.consent

import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.garlano.coreprovider.ads.notgdpr.NotGdprConsentActivity
import com.garlano.coreprovider.preferences.LegacyAdPreferencesUseCase
import com.garlano.itunerlib.databinding.ActivityConsentAdsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotGdprConsentActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun answerIsStoredAndPolicyLinkOpensThePolicy() {
        // A GoogleAdsConsent is created before the activity starts; the instance is not kept.
        GoogleAdsConsent(app)
        val activity = Robolectric.buildActivity(NotGdprConsentActivity::class.java).setup().get()
        // The layout root is the first child of the content view, and the generated binding
        // attaches to it.
        val binding = ActivityConsentAdsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))

        assertEquals("Country Radios", binding.tvTitle.text.toString())
        assertTrue(binding.tvMessageFirst.text.startsWith("Country Radios"))

        // Robolectric records the started intent instead of launching it, so nextStartedActivity
        // shows what the link opened.
        binding.tvMessageLink.performClick()
        val policy = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)

        binding.btnConsentNo.performClick()
        // The refusal lands in the legacy preferences and is read back through a fresh
        // LegacyAdPreferencesUseCase.
        assertFalse(LegacyAdPreferencesUseCase(app).legacyHasConsentedPersonalizedAds())
        assertTrue(activity.isFinishing)
    }
}
