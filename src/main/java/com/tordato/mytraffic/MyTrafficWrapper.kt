package com.tordato.mytraffic

import android.app.Application

/**
 * Every member is a no-op, so start and stop never call onError.
 */
@Suppress("UNUSED_PARAMETER")
object MyTrafficWrapper {
    fun start(
        application: Application,
        spoonToken: String,
        onError: (ex: Exception) -> Unit
    ) {
        // NO-OP Operation
    }

    fun stop(application: Application, onError: (ex: Exception) -> Unit) {
        // NO-OP Operation
    }
}
