package com.garlano.coreprovider.consent

import com.garlano.coreprovider.consent.listeners.PreloadConsentListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal const val KEY_CMP_LAST_ANSWER_TIMESTAMP = "CMP_CONSENT_LAST_ANSWER_TIMESTAMP"

/**
 * Suspends until the next preload request starts; the finish callback is ignored, so completion is
 * not awaited.
 */
suspend fun AdsConsent.waitForPreloadStarted() = suspendCancellableCoroutine<Unit> { continuation ->
    this.observePreload(object : PreloadConsentListener {
        override fun onRequestStarted() {
            continuation.resume(Unit)
        }

        override fun onRequestFinished(preloadSuccess: Boolean, insideConsentRegion: Boolean, mustShowForm: Boolean) {
            // Don't care
        }
    })
}
