/*
 * Reports a successful resume to the presenter, but only when the content is not a live feed.
 */
package com.garlano.ituner.media.service2

import com.garlano.mytuner.dataprovider.db.objects.Playable

internal class ResumePlayerSuccessCoroutine(
    private val isLiveFeed: Boolean,
    private val presenter: MediaService2Presenter,
    private val playable: Playable
) {

    suspend operator fun invoke() {
        if (isLiveFeed.not()) {
            presenter.onPlaySuccess(playable)
        }
    }
}
