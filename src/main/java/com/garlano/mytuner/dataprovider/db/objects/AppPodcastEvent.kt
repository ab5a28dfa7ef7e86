/*
 * Exposes stored podcast-statistics rows as read-only snapshots and records new rows for played or
 * failed episodes. The success report needs both a start date and a play date, and it stores time
 * played in seconds. The error report needs only a start date and reuses it when the play date is
 * missing. It leaves time played unset.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPodcastEvent
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers

/**
 * Each column is read once into a val at construction.
 */
class AppPodcastEvent private constructor(dbEvent: GDAOAppPodcastEvent) {
    val id = dbEvent.id.toLong()
    val podcastId = dbEvent.podcast
    val episodeId = dbEvent.episode
    val timePlayed = dbEvent.time_played
    val startDate = dbEvent.start_date
    val playDate = dbEvent.play_date
    val success = dbEvent.success

    companion object {
        fun getAll(session: DaoSession): List<AppPodcastEvent> {
            // A null result from loadAll becomes an empty list, unlike AppPlaybackEvent.getAll,
            // which returns null.
            return session.getGDAOAppPodcastEventDao().loadAll()?.mapNotNull {
                it?.let(::AppPodcastEvent)
            } ?: emptyList()
        }

        fun deleteAll(session: DaoSession) {
            session.getGDAOAppPodcastEventDao().deleteAll()
        }

        /**
         * Stores an App Podcast Event if the episode has been played successfully.
         */
        fun reportPodcastSuccess(
            episode: PodcastEpisode, daoSession: DaoSession,
            timePlayedMs: Long
        ) {
            // Integer division truncates, so 2999 ms is stored as 2 seconds.
            val timePlayed = timePlayedMs / 1000
            val startDate = episode.startDate
            val playDate = episode.playDate

            // Missing dates stay null instead of being formatted.
            val playString = playDate?.let { DateTimeHelpers.formatDateToServer(it) }
            val startString = startDate?.let { DateTimeHelpers.formatDateToServer(it) }
            // Without both a start and a play date the event is not stored.
            if (startString == null) {
                return
            }
            if (playString == null) {
                return
            }

            val evt = GDAOAppPodcastEvent()
            evt.podcast = episode.podcastId
            evt.episode = episode.episodeId
            evt.time_played = timePlayed
            evt.start_date = startString
            evt.play_date = playString
            evt.success = true

            daoSession.getGDAOAppPodcastEventDao().insertOrReplace(evt)
        }

        /**
         * Stores an App Podcast Event if the episode fails to be played.
         */
        fun reportPodcastError(episode: PodcastEpisode, daoSession: DaoSession) {
            val startDate = episode.startDate
            // Each date is formatted only when present, so a null date leaves its string null.
            var startString: String? = null
            if (startDate != null) {
                startString = DateTimeHelpers.formatDateToServer(startDate)
            }
            var playString: String? = null
            val playDate = episode.playDate
            if (playDate != null) {
                playString = DateTimeHelpers.formatDateToServer(playDate)
            }
            // Without a start date the event is not stored; the play date falls back to it.
            if (startString == null) {
                return
            }
            if (playString == null) {
                playString = startString
            }

            val evt = GDAOAppPodcastEvent()
            evt.podcast = episode.podcastId
            evt.episode = episode.episodeId
            // time_played is not assigned for failed events.
            evt.success = false
            evt.start_date = startString
            evt.play_date = playString

            daoSession.getGDAOAppPodcastEventDao().insertOrReplace(evt)
        }
    }
}
