/*
 * Replaces FirebaseCrashlytics so the app can call it with no Firebase app set up. getInstance
 * hands out one instance built reflectively with a null core; recordException adds to the shared
 * recorded list and prints to standard error; every other shadowed call does nothing.
 */
package com.tordato.countryradios

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers

/**
 * Test shadow: Crashlytics needs a configured Firebase app, which the app under Robolectric doesn't
 * have. Reports are kept in [recorded] and printed; logs and keys are dropped.
 */
@Implements(FirebaseCrashlytics::class)
class ShadowFirebaseCrashlytics {
    @Implementation
    fun log(message: String) = Unit

    @Implementation
    fun recordException(throwable: Throwable) {
        recorded += throwable
        System.err.println("Crashlytics report: $throwable")
    }

    @Implementation
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) = Unit

    @Implementation
    fun setCustomKey(key: String, value: String) = Unit

    @Implementation
    fun setCustomKey(key: String, value: Long) = Unit

    @Implementation
    fun setCustomKey(key: String, value: Boolean) = Unit

    companion object {
        /**
         * Synchronized, since reports may come from any thread; nothing here clears it, so it
         * gathers reports for the whole JVM run.
         */
        val recorded: MutableList<Throwable> = java.util.Collections.synchronizedList(ArrayList())

        /**
         * Built on first use and then returned by every getInstance call; the shadowed methods
         * never use its null CrashlyticsCore.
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
