package com.zalrobex.sdk.core

import android.Manifest
import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import android.os.PersistableBundle
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.zalrobex.sdk.core.broadcast.receiver.HeartbeatReceiver
import com.zalrobex.sdk.core.domain.controller.sampling.SdkSamplingController
import com.zalrobex.sdk.core.provider.HeartbeatProvider
import com.zalrobex.sdk.core.provider.HostProvider
import com.zalrobex.sdk.core.provider.SdkProvider
import com.zalrobex.sdk.core.repository.config.remote.FirebaseHostRemoteConfig
import com.zalrobex.sdk.core.repository.kpi.web.WebAnalysisJobService
import com.zalrobex.weplansdk.AppHostChecker
import com.zalrobex.weplansdk.AutoInitConditions
import com.zalrobex.weplansdk.Sdk
import com.zalrobex.weplansdk.SdkStatus
import com.zalrobex.weplansdk.WebAnalysisRunner
import com.zalrobex.weplansdk.WebAnalysisSettings
import com.zalrobex.weplansdk.WeplanSdk
import com.zalrobex.weplansdk.WeplanSdkCallback
import com.zalrobex.weplansdk.init.WeplanSdkException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import server.weplansdk.WeplanSdkServer
import java.time.Duration

/** The SDK's entry, providers, heartbeat, sampling, web analysis and settings exchange, as the app starts them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [WeplanSdkJobsTest.RecordingWebView::class])
class WeplanSdkJobsTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = WeplanSdkServer(0)
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs
    private val preferences get() = AppHostChecker.get(app).getPreferences()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("weplansdk.analytics.url", server.url + "mp/collect")
    }

    @After
    fun tearDown() {
        server.stop()
        FirebaseApp.clearInstancesForTest()
    }

    private fun settle(millis: Long = 300, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** JobParameters has no public constructor: the widest hidden one, with the id and extras given. */
    private fun jobParameters(id: Int, extras: PersistableBundle = PersistableBundle()): JobParameters {
        val constructor = JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!
        constructor.isAccessible = true
        var idSet = false
        val args = constructor.parameterTypes.map {
            when (it) {
                Int::class.javaPrimitiveType -> if (idSet) 0 else id.also { idSet = true }
                Boolean::class.javaPrimitiveType -> false
                Long::class.javaPrimitiveType -> 0L
                PersistableBundle::class.java -> extras
                else -> null
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as JobParameters
    }

    private fun enable(): String {
        var outcome = ""
        WeplanSdk.withContext(app).withClientId("client-1").withClientSecret("secret-1")
            .listening(object : WeplanSdkCallback {
                override fun onSdkInit() { outcome = "init" }
                override fun onSdkError(ex: WeplanSdkException) { outcome = "error: ${ex.message}" }
            }).enable()
        settle()
        return outcome
    }

    @Test
    fun enableStoresTheAccountAndSchedulesSampling() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("init", enable())
        assertEquals("secret-1", AppHostChecker.get(app).getSdkAccountRepository().getSdkAccount()?.password)
        assertTrue(jobs.any { it.id == 27071987 && it.isPeriodic })
        // each value is encrypted with a fresh IV: the same secret stored again reads differently
        val stored = preferences.getStringPreference("sdk_account_password")
        AppHostChecker.get(app).getSdkAccountRepository().saveCredentials("client-1", "secret-1")
        assertNotEquals(stored, preferences.getStringPreference("sdk_account_password"))
    }

    @Test
    fun blankCredentialsOrARefusedStartEndInAnError() {
        var error: WeplanSdkException? = null
        WeplanSdk.withContext(app).withClientId("").withClientSecret("secret")
            .listening(object : WeplanSdkCallback {
                override fun onSdkInit() {}
                override fun onSdkError(ex: WeplanSdkException) { error = ex }
            }).enable()
        assertNotNull(error)

        // Without any location permission the SDK may not start.
        assertTrue(enable().startsWith("error"))
        assertFalse(jobs.any { it.id == 27071987 })
    }

    @Test
    fun providersStartWithTheProcess() {
        AppHostChecker.get(app).getSdkAccountRepository().saveCredentials("client-1", "secret-1")
        preferences.saveBooleanPreference(AutoInitConditions.KEY_ENABLE_ON_NEXT_BOOT, true)

        Robolectric.setupContentProvider(HostProvider::class.java)
        settle(5000) { jobs.size >= 2 }
        val heartbeat = jobs.first { it.id == 87727 }
        assertEquals(12 * 60 * 60 * 1000L, heartbeat.intervalMillis)
        assertTrue(jobs.any { it.id == 27071987 })

        Robolectric.setupContentProvider(SdkProvider::class.java)
        assertEquals("3.5.17", AppHostChecker.get(app).getKeySetRepository().getSdkVersionName())
        assertEquals(app.packageName, AppHostChecker.get(app).getKeySetRepository().getPackageName())
        Robolectric.setupContentProvider(HeartbeatProvider::class.java)
        assertEquals("weplansdk-local", FirebaseApp.getInstance().options.projectId)
    }

    @Test
    fun heartbeatJobSendsTheEventsAtMostEverySixHours() {
        HeartbeatReceiver.sendHeartbeat(app)
        settle()
        val service = Robolectric.buildService(HeartbeatProvider.HeartbeatJobService::class.java).create().get()

        assertTrue(service.onStartJob(jobParameters(87727)))
        settle(5000) { shadowOf(service).isJobFinished }
        assertEquals(1, server.analyticsRequests.size)
        assertTrue(server.analyticsRequests[0].contains("\"sdk_heartbeat\""))
        assertTrue(server.analyticsRequests[0].contains("app_instance_id"))

        HeartbeatReceiver.sendHeartbeat(app)
        settle()
        service.onStartJob(jobParameters(87727))
        settle(1000)
        assertEquals(1, server.analyticsRequests.size)
    }

    @Test
    fun consentEventsAskForTheSdkOnTheNextBoot() {
        HeartbeatReceiver().onReceive(app, Intent().putExtra("eventType", HeartbeatReceiver.EventType.UserConsentAllow.value))
        assertTrue(preferences.getBooleanPreference(AutoInitConditions.KEY_ENABLE_ON_NEXT_BOOT, false))
        HeartbeatReceiver().onReceive(app, Intent().putExtra("eventType", 42))
        assertTrue(preferences.getStringPreference("sdk_pending_events").contains("sdk_user_consent_allow"))
    }

    @Test
    fun samplingJobRunsTheControllerForTenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        enable()
        Sdk.Events.Controller.post(SdkStatus.End)
        val service = Robolectric.buildService(SdkSamplingController.SdkSampleJobService::class.java).create().get()

        assertTrue(service.onStartJob(jobParameters(27071987)))
        assertEquals(SdkStatus.Start, Sdk.Events.Controller.lastStatus)
        assertEquals("job_scheduler", preferences.getStringPreference("config_param_sdk_work_mode"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(SdkStatus.End, Sdk.Events.Controller.lastStatus)
        assertTrue(shadowOf(service).isJobFinished)
    }

    @Test
    fun webAnalysisJobLoadsThePageAndSavesItsTimings() {
        val settings = object : WebAnalysisSettings {
            override val loadWaitTimeMillis = 100L
            override val maxWaitTimeMillis = 5_000L
            override fun toJsonString() = WebAnalysisSettings.toJsonString(this)
        }
        WebAnalysisJobService.schedule(app, server.url, settings)
        val job = jobs.first { it.id == 3011 }
        val service = Robolectric.buildService(WebAnalysisJobService::class.java).create().get()
        assertTrue(service.onStartJob(jobParameters(3011, job.extras)))
        settle(5000) { RecordingWebView.last != null }

        val webView = RecordingWebView.last!!
        assertEquals(server.url, shadowOf(webView).lastLoadedUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, server.url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val receiver = shadowOf(webView).getJavascriptInterface("WeplanAnalytics")
        receiver.javaClass.getMethod("getRawTiming", String::class.java).invoke(receiver,
            """{"navigationStart":1000,"fetchStart":1000,"domainLookupStart":1004,"domainLookupEnd":1016,"loadEventStart":1300,"loadEventEnd":1310}""")
        settle(5000) { shadowOf(service).isJobFinished }

        val saved = WebAnalysisRunner.getResults(app).single()
        assertTrue(saved, saved.contains("\"dns\":12"))
        assertTrue(saved, saved.contains(server.url))
    }

    @Test
    fun settingsRequestsGetTheSettingsOfTheirKpi() {
        FirebaseHostRemoteConfig.SdkReceiver().onReceive(app, Intent().putExtra("KPI_SETTINGS_REQUEST", 1))
        FirebaseHostRemoteConfig.SdkReceiver().onReceive(app, Intent().putExtra("KPI_SETTINGS_REQUEST", 7))
        val action = app.packageName + ".zalrobex.weplansdk.kpi.settings.receive"
        settle(3000) { shadowOf(app).broadcastIntents.any { it.action == action } }
        settle(300)

        val replies = shadowOf(app).broadcastIntents.filter { it.action == action }
        assertEquals(1, replies.size)
        assertEquals(1, replies[0].getIntExtra("KPI_SETTINGS_REQUEST", 0))
        assertTrue(replies[0].getStringExtra("KPI_SETTINGS_VALUE")!!.contains("mediaUriList2G"))
    }

    /** Keeps the WebView that loaded a page, so the test can play the page's part. */
    @Implements(WebView::class)
    class RecordingWebView : ShadowWebView() {
        @field:RealObject
        lateinit var view: WebView

        @Implementation
        override fun loadUrl(url: String) {
            super.loadUrl(url)
            if (!url.startsWith("javascript:")) last = view
        }

        companion object {
            var last: WebView? = null
        }
    }
}
