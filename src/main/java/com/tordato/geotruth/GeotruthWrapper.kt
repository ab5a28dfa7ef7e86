package com.tordato.geotruth

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import de.pellatec.truth.external.GeoTruth

object GeotruthWrapper {

    /**
     * A null result leaves the SDK in whatever state it last persisted.
     */
    fun onApplicationCreated() {
        // Give control to Remote Config
        // - True  -> (Web Console)  SDK Enable
        // - False -> (Web Console)  SDK Disable
        // - Fallback: Don't do anything
        when (remoteShouldInitSdk()) {
            true -> GeoTruth.enable()
            false -> GeoTruth.disable()
            null -> { /* Don't do anything */ }
        }
    }

    fun remoteShouldInitSdk(): Boolean? {
        // Remote parameters examples:
        //  INIT_GEOTRUTH_SDK = true    -> (Web Console)  SDK Enable
        //  INIT_GEOTRUTH_SDK = false   -> (Web Console)  SDK Disable
        //  INIT_GEOTRUTH_SDK = <none>  -> (Web Console)  Don't set any value. See "onApplicationCreated"
        //
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val remoteConfigDefaults = remoteConfig.all
        val initGeotruth = remoteConfig.getValue("INIT_GEOTRUTH_SDK")

        // Both checks are needed: getValue returns a default or static value for absent keys, so
        // only a value actually fetched from the server counts.
        return if (remoteConfigDefaults.containsKey("INIT_GEOTRUTH_SDK") && initGeotruth.source == FirebaseRemoteConfig.VALUE_SOURCE_REMOTE)
            initGeotruth.asBoolean()
        else null
    }

}
