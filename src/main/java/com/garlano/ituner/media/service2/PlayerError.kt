/*
 * Reports a player error with its tag, type and code to the statistics repository, then falls back
 * to the next stream.
 */
package com.garlano.ituner.media.service2

suspend fun MediaService2Presenter.handlePlayerError(
    presenter: MediaService2Presenter,
    playerTag: String,
    errorType: Int,
    errorCode: Int
) {
    presenter.radioStatisticsRepository.reportPlayerError(playerTag, errorType, errorCode)
    presenter.tryNextStream()
}
