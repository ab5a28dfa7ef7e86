/*
 * Keeps the item being played and the stream wrapper being tried for it, stamps start and play
 * dates on them, and turns success and failure reports into saved playback or podcast events. The
 * calls are meant to come in order: reportPlayableBegin, then reportWrapperBegin, then
 * reportWrapperPrepared, and finally a success or error report. Radio events depend on the
 * wrapper's didPlay and didFail flags, while podcast events depend on the episode's own dates.
 * Error events are dropped when the application reports no network.
 */
package com.garlano.ituner.media.service2.dependencies.quality

import com.garlano.ituner.MyApplication
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper
import java.util.Date
import timber.log.Timber

class RadioStatisticsRepositoryImpl : RadioStatisticsRepository {

    private var playable: Playable? = null
    private var wrapper: StreamWrapper? = null
    private var statisticsOpenSource: String? = null

    override fun reportPlayableBegin(playable: Playable, statisticsOpenSource: String?) {
        Timber.d("playable begin - playable=$playable")
        this.playable = playable
        this.statisticsOpenSource = statisticsOpenSource
        // Clearing the wrapper stops a wrapper left over from the previous playable from being
        // counted for the new one.
        wrapper = null
        playable.setStartDateToNow()
    }

    override fun reportWrapperBegin(wrapper: StreamWrapper) {
        Timber.d("wrapper begin - playable=$playable  wrapper=$wrapper")
        this.wrapper = wrapper
        wrapper.setStartDateToNow()
    }

    override fun reportWrapperPrepared() {
        val playable = this.playable
        val wrapper = this.wrapper
        Timber.d("wrapper prepared - playable=$playable  wrapper=$wrapper")

        // A prepared report does nothing unless both begin calls have run since the last reset.
        val currentPlayable = this.playable ?: return
        val currentWrapper = this.wrapper ?: return
        // For a Radio the wrapper is marked as played, and the success report later checks that
        // mark. For an episode the play date is set on the episode itself.
        if (currentPlayable is Radio) {
            currentWrapper.setDidPlay(true)
            currentWrapper.setPlayDateToNow()
        } else if (currentPlayable is PodcastEpisode) {
            currentPlayable.setPlayDateToNow()
        }
    }

    override fun reportWrapperHasMetadata() {
        val playable = this.playable
        val wrapper = this.wrapper
        Timber.d("wrapper has metadata - playable=$playable  wrapper=$wrapper")
        wrapper?.hasMetadata = true
    }

    override fun reportPlayableEndWithSuccess() {
        val playable = this.playable
        val wrapper = this.wrapper
        Timber.d("playable end - playable=$playable  wrapper=$wrapper")

        val currentPlayable = this.playable ?: return
        // Even a podcast success needs a wrapper to be set, or nothing is recorded.
        val currentWrapper = this.wrapper ?: return

        val daoSession = MyApplication.instance.daoSession
        if (currentPlayable is Radio) {
            // A radio success is recorded only if reportWrapperPrepared marked this wrapper as
            // played.
            if (currentWrapper.didPlay()) {
                AppPlaybackEvent.reportStreamSuccess(currentWrapper, daoSession, statisticsOpenSource ?: "")
            }
        } else if (currentPlayable is PodcastEpisode) {
            // Listening time in milliseconds since reportPlayableBegin set the start date; a start
            // at 10:00:00 and an end at 10:02:30 gives 150000.
            val podcastTime = Date().time - currentPlayable.startDate.time
            AppPodcastEvent.reportPodcastSuccess(currentPlayable, daoSession, podcastTime)
        }
    }

    override fun reportPlayableParseError() {
        val playable = this.playable
        Timber.d("playable parse error - playable=$playable")
        if (playable != null) {
            // With a null wrapper, a Radio records nothing in reportError, so only a
            // PodcastEpisode produces an event here.
            reportError(playable, null, "The radio could not play")
        }
    }

    override fun reportWrapperError() {
        val playable = this.playable
        val wrapper = this.wrapper
        Timber.d("wrapper error - playable=$playable  wrapper=$wrapper")
        if (playable != null && wrapper != null) {
            reportError(playable, wrapper, "The stream could not play")
        }
    }

    override fun reportPlayerError(playerTag: String, errorType: Int, errorCode: Int) {
        val playable = this.playable
        val wrapper = this.wrapper
        Timber.d("player error - playable=$playable  wrapper=$wrapper")
        if (playable != null && wrapper != null) {
            reportError(playable, wrapper, "Player error (tag=$playerTag  type=$errorType  code=$errorCode)")
        }
    }

    ////////////////////////////
    ///////// HELPERS //////////
    ////////////////////////////

    private fun reportError(playable: Playable, wrapper: StreamWrapper?, errorMessage: String) {
        // With no network, error events are not saved at all.
        if (!MyApplication.instance.isNetworkAvailable) {
            return
        }

        val daoSession = MyApplication.instance.daoSession
        if (playable is Radio) {
            // Only a wrapper whose didFail returns true gets a stream error event; the null source
            // becomes an empty string.
            if (wrapper != null && wrapper.didFail()) {
                AppPlaybackEvent.reportStreamError(
                    wrapper, daoSession, errorMessage, playable.title, statisticsOpenSource ?: "")
            }
        } else if (playable is PodcastEpisode) {
            AppPodcastEvent.reportPodcastError(playable, daoSession)
        }
    }
}
