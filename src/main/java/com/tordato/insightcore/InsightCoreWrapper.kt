/*
 * Turns InsightCore's services on or off from a Remote Config flag and from whether the consent
 * form was displayed. Both entry points go through onStateChanged. If the flag came from no server
 * value, it does nothing. If the flag is false, it disables all services. If the flag is true, it
 * enables them only when formDisplayed is true.
 */
package com.tordato.insightcore

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.umlaut.crowd.InsightCore
import timber.log.Timber

object InsightCoreWrapper {

    fun onApplicationCreated(formDisplayed: Boolean) {
        onStateChanged(formDisplayed)
    }

    fun onConsentFormAccepted(formDisplayed: Boolean) {
        onStateChanged(formDisplayed)
    }

    fun onStateChanged(formDisplayed: Boolean) {
        // Give priority to Remote Config value
        when (val shouldEnable = remoteShouldInitSdk()) {
            null -> { Timber.d("InsightCoreWrapper remote parameters not found. NOOP") }
            else -> {
                Timber.d("InsightCoreWrapper setEnableUseCases($shouldEnable)   formDisplayed=$formDisplayed")
                // InsightCore: Don't setup any use-case if disabled
                if (!shouldEnable) {
                    setEnableUseCases(false)
                    return
                }

                // InsightCore: Don't setup any use-case if user hasn't accepted form
                if (formDisplayed)
                    // When the flag is true but formDisplayed is false, nothing is called, so the
                    // services keep their current state.
                    setEnableUseCases(true)
            }
        }
    }

    fun remoteShouldInitSdk(): Boolean? {
        // Manage remote parameters
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigDefaults = remoteConfig.all
        val initInsightcoreRemote = remoteConfig.getValue("INIT_INSIGHTCORE_SDK")
        // The value counts only when the key is known and its source is the server. A default or
        // static value gives null, and so does a key that is missing entirely.
        return if (remoteConfigDefaults.containsKey("INIT_INSIGHTCORE_SDK") && initInsightcoreRemote.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE)
            initInsightcoreRemote.asBoolean()
        else null
    }

    /**
     * All six services always receive the same value, so none can be switched on its own here.
     */
    fun setEnableUseCases(enabled: Boolean) {
        InsightCore.setConnectivityTestEnabled(enabled)
        InsightCore.setCoverageMapperServiceEnabled(enabled)
        InsightCore.setVoiceServiceEnabled(enabled)
        InsightCore.setTrafficAnalyzerEnabled(enabled)
        InsightCore.setWifiScanServiceEnabled(enabled)
        InsightCore.setBackgroundTestServiceEnabled(enabled)
    }
}
