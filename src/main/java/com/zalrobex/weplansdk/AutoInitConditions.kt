/*
 * Decides whether the SDK may start itself, based on the shared AppHostChecker state.
 */
package com.zalrobex.weplansdk

import android.content.Context

/**
 * The SDK starts by itself when its account holds credentials and it is enabled, or, at process
 * start, when an event asked for it to be enabled on the next boot.
 */
object AutoInitConditions {
    const val KEY_ENABLED = "sdk_enabled"
    const val KEY_ENABLE_ON_NEXT_BOOT = "sdk_enable_on_next_boot"

    fun areMet(context: Context, onBoot: Boolean): Boolean {
        val host = AppHostChecker.get(context)
        // With no stored account the SDK does not start, whatever the flags say.
        if (host.getSdkAccountRepository().getSdkAccount() == null) return false
        val preferences = host.getPreferences()
        // The next-boot flag counts only when onBoot is true. For example, enabled false and
        // next-boot true gives true on boot and false otherwise.
        return preferences.getBooleanPreference(KEY_ENABLED, false) ||
            (onBoot && preferences.getBooleanPreference(KEY_ENABLE_ON_NEXT_BOOT, false))
    }
}
