/*
 * Checks when the weplan wrapper enables the SDK: with consent, fine location and non-blank
 * credentials it schedules the sampling job, stores the account and posts Start. Without location
 * it waits for the process to pause and resume, and the disabled wrapper turns the SDK off.
 * Success is judged by the JobScheduler's pending jobs, read fresh on each access, and by the
 * SDK's stored account and last posted status. settle() runs the main looper in a loop with short
 * real sleeps, since the SDK works partly off the main thread.
 */
package com.tordato.weplan

import android.Manifest
import android.app.Application
import android.app.job.JobScheduler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ApplicationProvider
import com.tordato.weplan.data.WeplanWrapperImplDisabled
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.AutoInitConditions
import com.zalrobex.weplansdk.Sdk
import com.zalrobex.weplansdk.SdkStatus
import com.zalrobex.weplansdk.WeplanSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app enables the data-collection SDK through the weplan wrapper once it has consent and fine location. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeplanWrapperTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs

    /**
     * The sampling job is identified by this id, the same one WeplanSdkJobsTest checks.
     */
    private fun samplingScheduled() = jobs.any { it.id == 27071987 }

    /**
     * Idles the main looper and sleeps 10 ms until `until` holds or `millis` of wall time pass;
     * the final idle runs whatever the last round posted. The default `until` never holds, so
     * settle() without it waits the full time.
     */
    private fun settle(millis: Long = 300, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The trailing lambda supplies consent, and the test fixes it as a constant.
     */
    private fun wrapper(consent: Boolean, clientId: String = "client-1") =
        WeplanWrapperFactory.provide(app, clientId, "secret-1") { consent }

    @Test
    fun consentAndFineLocationEnableTheSdk() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wrapper(consent = true).tryInit()
        settle(5000) { samplingScheduled() }

        assertTrue(samplingScheduled())
        // The stored account's username is the client id passed to the wrapper.
        assertEquals("client-1", AppHostChecker.get(app).getSdkAccountRepository().getSdkAccount()?.username)
        assertEquals(SdkStatus.Start, Sdk.Events.Controller.lastStatus)
        // The test runs in the app's own process, so isSdkProcess is false.
        assertFalse(wrapper(consent = true).isSdkProcess())
    }

    @Test
    fun withoutLocationItWaitsForTheNextResume() {
        // The process lifecycle is cast to LifecycleRegistry so the test can send it events.
        val lifecycle = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        wrapper(consent = true).tryInit()
        settle(500)
        assertFalse(samplingScheduled())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Pause and then resume stands for the app coming back to the foreground, which makes the
        // wrapper try again now that location is granted.
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        settle(5000) { samplingScheduled() }
        assertTrue(samplingScheduled())
    }

    @Test
    fun withoutConsentOrCredentialsNothingStarts() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        wrapper(consent = false).tryInit()
        // A client id of a single space counts as blank.
        wrapper(consent = true, clientId = " ").tryInit()
        settle(500)

        assertFalse(samplingScheduled())
        assertNull(AppHostChecker.get(app).getSdkAccountRepository().getSdkAccount())
    }

    @Test
    fun theDisabledWrapperTurnsTheSdkOff() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Enables the SDK directly, without the wrapper, so the disabled wrapper has something to
        // turn off.
        WeplanSdk.withContext(app).withClientId("client-1").withClientSecret("secret-1").enable()
        settle { samplingScheduled() }
        assertTrue(samplingScheduled())

        val disabled = WeplanWrapperImplDisabled(app)
        disabled.tryInit()
        settle()

        assertFalse(samplingScheduled())
        assertFalse(disabled.hasLocationPermission)
        // Reading KEY_ENABLED with a default of true and getting false proves that false was
        // stored.
        assertFalse(AppHostChecker.get(app).getPreferences().getBooleanPreference(AutoInitConditions.KEY_ENABLED, true))
        assertEquals(SdkStatus.End, Sdk.Events.Controller.lastStatus)
    }
}
