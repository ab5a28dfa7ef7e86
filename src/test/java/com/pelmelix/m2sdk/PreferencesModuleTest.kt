/*
 * Starts a standalone Koin application with the Application bound as Context, next to
 * PreferencesModule. It checks that the SharedPreferences qualified "sdk_preferences" writes into
 * the private file "com.pelmelix.m2sdk".
 */
package com.pelmelix.m2sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** The SDK's preferences module resolves its named SharedPreferences file. */
@RunWith(RobolectricTestRunner::class)
class PreferencesModuleTest {

    @Test
    fun sdkPreferencesResolveToTheSdkFile() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val koin = koinApplication { modules(module { single<Context> { app } }, PreferencesModule) }.koin
        val prefs = koin.get<SharedPreferences>(named("sdk_preferences"))
        // commit writes before returning, so the value can be read back at once through
        // getSharedPreferences with the file's name.
        prefs.edit().putString("k", "v").commit()
        assertEquals("v", app.getSharedPreferences("com.pelmelix.m2sdk", Context.MODE_PRIVATE).getString("k", null))
    }
}
