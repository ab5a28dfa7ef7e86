package com.tordato.mytraffic

import android.app.Application

/**
 * Every member is a no-op, so start and stop never call onFailure.
 */
@Suppress("UNUSED_PARAMETER")
object MyTrafficWrapper {
    fun start(
        application: Application,
        myTrafficAppID: String,
        onFailure: (ex: Exception?) -> Unit
    ) {
        // NO-OP Operation
    }

    fun stop(application: Application, onFailure: (ex: Exception?) -> Unit) {
        // NO-OP Operation
    }
}
