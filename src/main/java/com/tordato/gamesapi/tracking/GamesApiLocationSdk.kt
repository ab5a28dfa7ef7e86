package com.tordato.gamesapi.tracking

import android.app.Application

/**
 * Keeps the same entry points as a real SDK wrapper so callers need no change.
 */
object GamesApiLocationSdk {

    fun onApplicationCreated(application: Application) {
        // Intentionally does nothing
    }

    suspend fun beginDataCollection(application: Application) {
        // Intentionally does nothing
    }

}
