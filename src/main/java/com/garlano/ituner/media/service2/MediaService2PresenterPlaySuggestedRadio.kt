/*
 * Replaces a failed radio with a related one: Radio.getRelated results that are not unavailable
 * are filtered, one is picked at random and played by media id.
 */
package com.garlano.ituner.media.service2

import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Radio

internal fun playSuggestion(
    failedRadio: Radio,
    presenter: MediaService2Presenter,
) = with(presenter) {
    // If nothing is returned or every result is unavailable, randomOrNull yields null and nothing
    // plays.
    val relatedRadio = Radio.getRelated(
            MyApplication.getInstance().daoSession,
            failedRadio.id, failedRadio.country, 5
    ).filterNot { it.isStatusUnavailable }
            .randomOrNull()?.let {
                MediaServiceMediaId.RadioId(it.objectId)
            }

    relatedRadio?.let { prepareAndPlay(it, null, null) }
}

/**
 * Run when the "station not available" warning has finished: a related radio is played instead.
 */
internal fun playUnavailableWarningCallback(
    presenter: MediaService2Presenter,
    failedRadio: Radio,
): () -> Unit = { presenter.playSuggestedRadio(failedRadio) }
