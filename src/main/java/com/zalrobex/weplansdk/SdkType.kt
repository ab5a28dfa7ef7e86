/*
 * Names the SDK build and builds FirebaseOptions from JVM system properties, using fixed fallback
 * strings when a property is unset. current() always answers Core.
 */
package com.zalrobex.weplansdk

import android.content.Context
import com.google.firebase.FirebaseOptions

/**
 * Which SDK build this is. The SDK's Firebase project can't be had here: its options are settings
 * (system properties "weplansdk.firebase.*") with local placeholders.
 */
enum class SdkType {
    Core,
    Extended;

    /**
     * Kotlin's lowercase() ignores the device locale, so Core gives "core" and Extended gives
     * "extended" everywhere.
     */
    fun sdkName(): String = name.lowercase()

    /**
     * Each call reads the three properties again, so a property set later changes the next options
     * built.
     */
    fun firebaseOptions(context: Context): FirebaseOptions = FirebaseOptions.Builder()
        .setApplicationId(System.getProperty("weplansdk.firebase.appId", "1:000000000000:android:0000000000000000"))
        .setApiKey(System.getProperty("weplansdk.firebase.apiKey", "weplansdk-local"))
        .setProjectId(System.getProperty("weplansdk.firebase.projectId", "weplansdk-local"))
        .build()

    companion object {
        fun current(): SdkType = Core
    }
}
