/*
 * Returns an empty list whatever context is passed, or none; @JvmOverloads lets Java call it
 * without arguments.
 */
package com.garlano.coreprovider.test

import android.content.Context

/**
 * Devices whose ad requests are test requests. None are registered in this build.
 */
object AdMobTestDevices {
    @JvmStatic
    @JvmOverloads
    fun getTestDevices(context: Context? = null): List<String> = emptyList()
}
