/*
 * Runs the app under Robolectric as one test and drives it through named steps taken from system
 * properties. Servers are started once before the test and stopped after it. Between those hooks,
 * the test builds a driver, installs the store, starts the app and runs each step in order.
 */
package com.tordato.countryradios

import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * One run of the app for RunApp: the steps come from the system property "app.steps" (separated by
 * ";"), the screenshots go to "app.out" (default target/run).
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    application = CountryRadiosApplication::class,
    shadows = [ShadowFirebaseCrashlytics::class, ShadowSessionMediaController::class, ShadowSessionTransportControls::class, ShadowRealTimeAudioTrack::class, ShadowFusedLocation::class,
        ShadowCastContext::class, ShadowSessionManager::class, ShadowRemoteMediaClient::class],
    instrumentedPackages = ["com.google.firebase.crashlytics", "com.google.android.gms.location"]
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppSession {
    @Test
    fun run() {
        val driver = AppDriver(File(System.getProperty("app.out", "target/run")))
        driver.installStore()
        driver.start()
        // A missing or empty property leaves no steps, so only startup runs. For example, " a; ;b"
        // yields the steps "a" and "b".
        System.getProperty("app.steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { driver.step(it) }
    }

    companion object {
        /**
         * Runs once for the class, before run() creates its driver.
         */
        @JvmStatic @BeforeClass fun servers() = AppDriver.startServers()
        @JvmStatic @AfterClass fun stopServers() = AppDriver.stopServers()
    }
}
