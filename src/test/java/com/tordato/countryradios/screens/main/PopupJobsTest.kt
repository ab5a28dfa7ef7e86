/*
 * Checks the prompts the main screen raises on its own: the data-collection notice under the
 * default locale, the consent form and its re-ask under a German locale, and the location
 * permission when remote config asks for it at the main activity. Every test builds its own
 * AppDriver directory. The @After hook restores the locale and empties the remote config server
 * values, so one test's region or popup setting cannot leak into the next. The location test swaps
 * the application's analytics manager for a recording proxy before the app starts, so it can see
 * which events are reported.
 */
package com.tordato.countryradios.screens.main

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.garlano.ituner.MyApplication
import com.garlano.ituner.analytics2.AnalyticsManager2
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.tordato.countryradios.AppDriver
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.ShadowFirebaseCrashlytics
import com.tordato.countryradios.ShadowSessionMediaController
import com.tordato.countryradios.ShadowSessionTransportControls
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningDialog
import com.tordato.countryradios.screens.datacollection.DataCollectionWarningRemote
import java.io.File
import java.lang.reflect.Proxy
import java.util.Locale
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

/** What the main screen asks of the user on its own: consent, the data-collection notice, location. */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class],
    instrumentedPackages = ["com.google.firebase.crashlytics"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PopupJobsTest {
    /**
     * Captured when the instance is built, before any test changes it, so restore() can put it
     * back.
     */
    private val defaultLocale = Locale.getDefault()
    private fun driver(name: String) = AppDriver(File("target/popup-jobs/$name"), log = {})

    @After
    fun restore() {
        Locale.setDefault(defaultLocale)
        // Clearing the server values and then fetching and activating again removes the location
        // popup setting that a test may have set.
        FirebaseRemoteConfig.getInstance().setServerValues(emptyMap())
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @Test
    fun outsideTheConsentRegionTheDataCollectionNoticeShowsOnceAndLinksThePolicy() {
        val app = driver("notice")
        val main = app.start()
        // The tag names the data-collection notice; the non-null cast fails the test unless the
        // notice showed at start.
        val notice = main.supportFragmentManager.findFragmentByTag("TOPS_MENU_DIALOG") as DataCollectionWarningDialog

        // The message must hold exactly one ClickableSpan (single() throws otherwise); clicking it
        // starts the policy intent checked below.
        val message = notice.requireView().findViewById<TextView>(R.id.message)
        (message.text as Spanned).getSpans(0, message.text.length, ClickableSpan::class.java).single().onClick(message)
        // nextStartedActivity takes the intent that the span's click started.
        val policy = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, policy.action)
        assertEquals(main.getString(R.string.privacy_policy_url), policy.dataString)

        notice.requireView().findViewById<View>(R.id.btn_continue).performClick()
        // Continue dismisses the notice; the wait covers the fragment's removal.
        assertTrue(app.waitUntil { main.supportFragmentManager.findFragmentByTag("TOPS_MENU_DIALOG") == null })
        // A second request to show the notice, after half a second, adds no fragment: the notice
        // shows only once.
        DataCollectionWarningRemote.showDynamicDialog(main)
        app.step("wait:0.5")
        assertNull(main.supportFragmentManager.findFragmentByTag("TOPS_MENU_DIALOG"))
    }

    @Test
    fun insideTheConsentRegionTheFormIsAskedAndAskedAgainAWeekAfterARefusal() {
        // A German locale places the user inside the consent region; restore() resets it after the
        // test.
        Locale.setDefault(Locale.GERMANY)
        val app = driver("consent")
        val main = app.start()
        // The latest AlertDialog is the consent form; the wait covers the consent check running
        // after start.
        assertTrue(app.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val form = ShadowAlertDialog.getLatestAlertDialog()
        // The negative button refuses consent.
        form.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        // The answer ends the data-collection notice: it is not shown to this user.
        assertTrue(app.waitUntil { DataCollectionWarningRemote.wasDialogDisplayed(main.application) })
        // The notice fragment never appeared, even though wasDialogDisplayed is true.
        assertNull(main.supportFragmentManager.findFragmentByTag("TOPS_MENU_DIALOG"))

        // A later consent check asks again only once the configured week has passed since the refusal.
        val consent = MyApplication.getInstance().adsConsent
        val config = CountryRadiosApplication.instance.uiRemoteConfig.cmpConfiguration
        // Calls onRequestFinished with a "now" shifted by whole days of 86_400_000 ms, for example
        // 8 days = 691_200_000 ms. It runs in a coroutine on the activity's lifecycle scope, and
        // wait:1 lets that coroutine finish.
        fun checkAfterDays(days: Int) {
            main.lifecycleScope.launch {
                main.onRequestFinished(true, false, consent, System.currentTimeMillis() + days * 86_400_000L, config)
            }
            app.step("wait:1")
        }
        checkAfterDays(1)
        // After one day the same dialog instance is still the latest, so no new form was shown.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog())
        checkAfterDays(8)
        // After eight days, past the configured week, a new form instance is showing.
        assertNotSame(form, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun locationIsAskedOnTheMainScreenWhenTheSettingsSaySo() {
        // SHOW_AT_MAIN_ACTIVITY asks for the prompt on this screen, and min_sessions 0 lets even
        // the first session qualify.
        FirebaseRemoteConfig.getInstance().setServerValues(
            mapOf("SHOW_LOCATION_POPUP_SETTINGS" to """{"location":"SHOW_AT_MAIN_ACTIVITY","min_sessions":0}""")
        )
        val application = MyApplication.getInstance()
        val analytics = application.analyticsManager
        val reported = mutableListOf<String>()
        // A dynamic proxy implementing AnalyticsManager2 records each called method's name and
        // forwards the call to the real manager. Methods without parameters get null args, hence
        // the empty array.
        val recorder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AnalyticsManager2::class.java)) { _, m, args ->
            reported += m.name
            m.invoke(analytics, *(args ?: emptyArray()))
        }
        // The swap happens before the driver starts, so the main screen reports through the
        // recorder.
        ReflectionHelpers.setField(application, "analyticsManager", recorder)

        val main = driver("location").start()
        // The shadow keeps the last permission request the activity made, including its request
        // code.
        val request = shadowOf(main).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in request.requestedPermissions)
        // Nothing is reported as granted before the user answers.
        assertFalse("permissionLocationGranted" in reported)

        // Grants the permission in the shadow first, so permission checks made while handling the
        // result agree with the all-granted result passed next.
        shadowOf(application).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        assertTrue(reported.toString(), "permissionLocationGranted" in reported)
    }

    companion object {
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
