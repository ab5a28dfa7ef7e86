/*
 * Asks the presenter to play the given stream string, passing it through unchanged.
 */
package com.garlano.ituner.media.service2

internal class TryNextStreamCoroutine (
    private val presenter: MediaService2Presenter,
    private val streamWithParams: String
) {
    suspend operator fun invoke() {
        presenter.playStream(streamWithParams)
    }
}
