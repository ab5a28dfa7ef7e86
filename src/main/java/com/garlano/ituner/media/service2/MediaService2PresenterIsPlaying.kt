/*
 * Answers whether the presenter's native player is playing right now, read straight from its
 * isPlaying.
 */
package com.garlano.ituner.media.service2

internal fun checkPlaying(presenter: MediaService2Presenter) = presenter.nativePlayer.isPlaying
