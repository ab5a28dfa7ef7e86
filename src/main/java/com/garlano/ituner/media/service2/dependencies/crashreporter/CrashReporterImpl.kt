/*
 * Records the current playable as Crashlytics custom keys and forwards non-fatal exceptions to
 * Crashlytics.
 */
package com.garlano.ituner.media.service2.dependencies.crashreporter

import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashReporterImpl : CrashReporter {

    private const val PLAYABLE_TYPE = "PLAYABLE_TYPE"
    private const val PLAYABLE_NAME = "PLAYABLE_NAME"
    private const val PLAYABLE_ID = "PLAYABLE_ID"

    /**
     * A null playable sets the type and name keys to empty strings and the id to 0, so later crash
     * reports do not carry the previous playable's values.
     */
    override fun setPlayable(playable: Playable?) {
        val playableName = playable?.javaClass?.simpleName ?: ""
        val playableId = playable?.objectId ?: 0L
        FirebaseCrashlytics.getInstance().run {
            setCustomKey(PLAYABLE_TYPE, playableName)
            setCustomKey(PLAYABLE_NAME, playable?.title ?: "")
            setCustomKey(PLAYABLE_ID, playableId)
        }
    }

    override fun reportNonFatal(throwable: Throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

}
