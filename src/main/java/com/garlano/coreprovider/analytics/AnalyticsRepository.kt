/*
 * Abstracts event logging and user-property setting behind one analytics interface.
 */
package com.garlano.coreprovider.analytics

import android.os.Bundle

interface AnalyticsRepository {
    fun logEvent(eventName: String, bundleData: Bundle? = null)
    fun setUserProperty(userProperty: String, value: String?)
}
