/*
 * Robolectric shadow for FirebaseCrashlytics, listed in Config together with instrumentedPackages
 * so the Crashlytics class can be shadowed. getInstance returns one instance, built lazily by
 * reflection, and the shadowed methods run here instead of the library's.
 */
package com.garlano.ituner

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Test shadow: Crashlytics needs a configured Firebase app, which tests don't have. Breadcrumbs and
 * keys are dropped; recorded exceptions are kept for the tests to look at.
 */
@Implements(FirebaseCrashlytics::class)
class ShadowTunerCrashlytics {
    @Implementation
    fun log(message: String) = Unit

    @Implementation
    fun recordException(throwable: Throwable) {
        // recorded lives in the companion object, is shared by all tests in the JVM and is never
        // cleared here, so a test should look only for its own entries.
        recorded += throwable
    }

    @Implementation
    fun setCustomKey(key: String, value: String) = Unit

    @Implementation
    fun setCustomKey(key: String, value: Long) = Unit

    @Implementation
    fun setCustomKey(key: String, value: Boolean) = Unit

    @Implementation
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) = Unit

    companion object {
        /**
         * synchronizedList makes each add and read lock the list, whichever thread calls
         * recordException.
         */
        val recorded: MutableList<Throwable> = java.util.Collections.synchronizedList(mutableListOf())

        /**
         * Built once, on the first getInstance call, by calling the constructor with null for its
         * CrashlyticsCore argument.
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
