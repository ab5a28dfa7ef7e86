/*
 * Exposes stored playback-statistics rows as read-only objects and records new rows built from a
 * StreamWrapper. Both report methods first resolve the stream to get its radio id. They then set
 * the wrapper's end date before formatting the three dates and store the row with insertOrReplace.
 * The error variant writes a row only when the wrapper reports a failure.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPlaybackEvent
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers

/**
 * Instances are created only by getAll, because the constructor is private.
 */
class AppPlaybackEvent private constructor(private val dbAppPlaybackEvent: GDAOAppPlaybackEvent) {
    fun getRadio(): Long {
        return dbAppPlaybackEvent.radio
    }

    fun getStartDate(): String? {
        return dbAppPlaybackEvent.start_date
    }

    fun getPlayDate(): String? {
        return dbAppPlaybackEvent.play_date
    }

    fun getEndDate(): String? {
        return dbAppPlaybackEvent.end_date
    }

    fun getSuccess(): Boolean {
        return dbAppPlaybackEvent.success
    }

    fun getStream(): Long {
        return dbAppPlaybackEvent.stream
    }

    fun getMetadata(): Boolean {
        return dbAppPlaybackEvent.metadata
    }

    fun getErrorDescription(): String? {
        return dbAppPlaybackEvent.error_description
    }

    fun getSource(): String? {
        return dbAppPlaybackEvent.source
    }

    companion object {
        fun getAll(session: DaoSession): List<AppPlaybackEvent>? {
            // Returns null when loadAll does, and drops null rows.
            return session.getGDAOAppPlaybackEventDao().loadAll()?.mapNotNull {
                it?.let(::AppPlaybackEvent)
            }
        }

        fun deleteAll(session: DaoSession) {
            session.getGDAOAppPlaybackEventDao().deleteAll()
        }

        /**
         * Stores an App Playback Event if the stream failed.
         * @param domain error domain
         * @param description error description
         */
        fun reportStreamError(
            wrapper: StreamWrapper,
            session: DaoSession,
            domain: String?, description: String?,
            statisticsOpenSource: String?
        ) {
            val sid = wrapper.streamId
            // A stream id of -1 stores nothing.
            if (sid == -1L) return
            // Without a matching Stream there is no radio id, so nothing is stored.
            val streamObj: Stream = Stream.get(session, sid) ?: return

            if (wrapper.didFail()) {
                // This must come before formatting; otherwise endDate would not reflect the moment
                // of reporting.
                wrapper.setEndDateToNow()
                val startDate = DateTimeHelpers.formatDateToServer(wrapper.startDate)
                val endDate = DateTimeHelpers.formatDateToServer(wrapper.endDate)
                val playDate = DateTimeHelpers.formatDateToServer(wrapper.playDate)

                val evt = GDAOAppPlaybackEvent()
                // The error code is always empty, while domain and description are stored as
                // passed and may be null.
                evt.error_code = ""
                evt.error_domain = domain
                evt.error_description = description
                evt.stream = sid
                evt.success = false
                evt.radio = streamObj.radio

                evt.start_date = startDate
                evt.end_date = endDate
                // An empty formatted play date falls back to the start date, so the column is
                // always filled.
                evt.play_date = if (playDate != "") playDate else startDate

                evt.metadata = wrapper.hasMetadata()
                evt.source = statisticsOpenSource

                // insertOrReplace overwrites an existing row with the same key instead of failing.
                session.getGDAOAppPlaybackEventDao().insertOrReplace(evt)
            }
        }

        /**
         * Stores an App Playback Event for a stream that played. Includes date-related properties.
         */
        fun reportStreamSuccess(
            wrapper: StreamWrapper, session: DaoSession,
            statisticsOpenSource: String?
        ) {
            val sid = wrapper.streamId
            if (sid == -1L) return // not a good sid
            val streamObj: Stream = Stream.get(session, sid) ?: return

            // Unlike reportStreamError, there is no failure check, so any stream that resolves is
            // recorded as a success.
            wrapper.setEndDateToNow()
            val startDate = DateTimeHelpers.formatDateToServer(wrapper.startDate)
            val endDate = DateTimeHelpers.formatDateToServer(wrapper.endDate)
            val playDate = DateTimeHelpers.formatDateToServer(wrapper.playDate)

            val evt = GDAOAppPlaybackEvent()
            evt.error_code = ""
            // Error fields are empty strings rather than null for successful events.
            evt.error_domain = ""
            evt.error_description = ""
            evt.stream = sid
            evt.success = true
            evt.radio = streamObj.radio

            evt.start_date = startDate
            evt.end_date = endDate
            evt.play_date = if (playDate != "") playDate else startDate
            evt.metadata = wrapper.hasMetadata()
            evt.source = statisticsOpenSource

            session.getGDAOAppPlaybackEventDao().insertOrReplace(evt)
        }
    }
}
