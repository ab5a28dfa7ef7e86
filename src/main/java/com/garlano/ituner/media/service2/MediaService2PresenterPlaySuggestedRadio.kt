package com.garlano.ituner.media.service2

import com.garlano.ituner.MyApplication
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.mytuner.dataprovider.db.objects.Radio

@Suppress("unused")
private fun playSuggestedRadio(
    presenter: MediaService2Presenter,
    failedRadio: Radio
) = with(presenter) {
    // Asks for up to 5 related radios from the same country, skips unavailable ones and picks one
    // at random.
    val relatedRadio = Radio.getRelated(
            MyApplication.getInstance().daoSession,
            failedRadio.id, failedRadio.country, 5
    ).filterNot { it.isStatusUnavailable }
            .randomOrNull()?.let {
                MediaServiceMediaId.RadioId(it.objectId)
            }

    // Nothing is played when no related radio is left.
    relatedRadio?.let { prepareAndPlay(it, null, null) }
}
