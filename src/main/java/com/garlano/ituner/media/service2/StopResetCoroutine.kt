/*
 * Stop step that resets the presenter's native player and leaves the view unchanged.
 */
package com.garlano.ituner.media.service2

internal class StopResetCoroutine(
    private val presenter: MediaService2Presenter
) {
    suspend operator fun invoke() {
        presenter.nativePlayer.reset()
    }
}
