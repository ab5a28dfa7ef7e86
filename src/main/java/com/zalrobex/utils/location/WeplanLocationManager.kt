/*
 * Stores the context passed to initDependencies, preferring the application context; it stays null
 * until that call.
 */
package com.zalrobex.utils.location

import android.content.Context

/** Holds the context the SDK's location parts are built with. */
object WeplanLocationManager {
    @Volatile
    var context: Context? = null
        private set

    fun initDependencies(context: Context) {
        this.context = context.applicationContext ?: context
    }
}
