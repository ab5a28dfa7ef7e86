/*
 * Tells the games repository that play ended, wrapping the call so any failure is sent to the
 * crash reporter as non-fatal instead of propagating.
 */
package com.garlano.ituner.media.service2

import com.garlano.gamesapi.repository.GamesRepository
import com.garlano.gamesapi.repository.GamesStartedItem

internal suspend fun reportGamesPlayEnded(
    repository: GamesRepository,
    item: GamesStartedItem?,
    fromError: Boolean,
    presenter: MediaService2Presenter
) {
    presenter.runCatching {
        repository.registerPlayEnded(item, fromError)
    }.onFailure {
        val e = RuntimeException("Games registerPlayEnded() failed", it)
        presenter.crashReporter.reportNonFatal(e)
    }
}
