/*
 * Contract with an optional start callback, which has an empty default, and a required result
 * callback carrying three flags.
 */
package com.garlano.coreprovider.consent.listeners

/**
 * Told when the consent information preload starts and how it ended.
 */
interface PreloadConsentListener {
    fun onRequestStarted() {}

    fun onRequestFinished(preloadSuccess: Boolean, insideConsentRegion: Boolean, mustShowForm: Boolean)
}
