/*
 * Robolectric shadow for FirebaseCrashlytics, named in DatabaseManagerTest's Config. getInstance
 * returns a single instance built by reflection with a null CrashlyticsCore, and log does nothing,
 * so Crashlytics calls in the tested code need no Firebase app.
 */
package com.garlano.mytuner.dataprovider

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Test shadow: Crashlytics needs a configured Firebase app, which tests don't have; its log is
 * dropped here.
 */
@Implements(FirebaseCrashlytics::class)
class ShadowCrashlytics {
    @Implementation
    fun log(message: String) {
    }

    companion object {
        /**
         * Built on the first getInstance call and returned by every later one.
         */
        private val crashlytics: FirebaseCrashlytics by lazy {
            ReflectionHelpers.callConstructor(
                FirebaseCrashlytics::class.java,
                ReflectionHelpers.ClassParameter.from(CrashlyticsCore::class.java, null)
            )
        }

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseCrashlytics = crashlytics
    }
}
