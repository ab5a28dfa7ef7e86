/*
 * Builds a new analytics manager on every call, reporting only to Firebase Analytics. It uses the
 * application context, so no activity is held by the manager.
 */
package com.garlano.ituner.analytics2

import android.content.Context
import com.garlano.coreprovider.analytics.FirebaseAnalyticsService

/**
 * Builds the app's analytics manager over the analytics services it reports to.
 */
object AnalyticsManagerProvider {
    @JvmStatic
    fun getAnalyticsManager(context: Context): AnalyticsManager2 =
        AnalyticsManager2Impl(listOf(FirebaseAnalyticsService(context.applicationContext)))
}
