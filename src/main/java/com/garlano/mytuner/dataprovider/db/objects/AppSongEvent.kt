/*
 * Wraps one stored song-listening event row in read-only accessors and offers companion helpers
 * that load every row, delete every row, or record a new one through the session's event DAO.
 * Recording measures the time from the metadata start date to now and derives the zapping flag
 * from it. It then formats both dates for the server and inserts the row. Accessors read the
 * wrapped row directly, so nothing is cached.
 */
package com.garlano.mytuner.dataprovider.db.objects

import android.util.Log
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppSongEvent
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers
import java.util.Date
import java.util.concurrent.TimeUnit

class AppSongEvent(private val event: GDAOAppSongEvent) {

    val id: Long
        get() = event.id.toLong()

    val radio: Long
        get() = event.radio.toLong()

    val song: Long
        get() = event.song.toLong()

    val metadata: String?
        get() = event.metadata

    val startDate: String?
        get() = event.start_date

    val endDate: String?
        get() = event.end_date

    val wasZapping: Boolean
        get() = event.was_zapping

    fun hasIncreasedVolume(): Boolean {
        return event.increased_volume
    }

    companion object {

        @JvmStatic
        fun getAll(session: DaoSession): List<AppSongEvent>? {
            val query = session.gdaoAppSongEventDao.loadAll()
            // Stays null when loadAll returns null, so callers get null rather than an empty list
            // in that case.
            var res: ArrayList<AppSongEvent>? = null
            if (query != null) {
                res = ArrayList()
                for (dbEvent in query) {
                    res.add(AppSongEvent(dbEvent))
                }
            }
            return res
        }

        @JvmStatic
        fun deleteAll(session: DaoSession) {
            session.gdaoAppSongEventDao.deleteAll()
        }

        @JvmStatic
        fun reportEvent(daoSession: DaoSession, radioId: Long, songId: Long, rawMetadata: String, actionTaken: Boolean, increasedVolume: Boolean, metadataStartDate: Date) {
            Log.d("AppSongEvent", "reporting event: radioId=" + radioId + "  songId=" + songId + "  actionTaken=" + actionTaken + "  increasedVolume=" + increasedVolume + "  rawMetadata=" + rawMetadata)

            val currentDate = DateTimeHelpers.getCurrentDate()
            // Whole seconds, truncated: a start 15,900 ms ago gives 15, which still counts as
            // zapping below. A start date later than now gives a negative value, which also passes
            // the 15-second test.
            val listeningTime = TimeUnit.MILLISECONDS.toSeconds(currentDate.time - metadataStartDate.time)
            // An action taken within 15 seconds of the song starting counts as zapping
            val wasZapping = actionTaken && listeningTime <= 15

            val event = GDAOAppSongEvent()
            event.radio = radioId
            event.song = songId
            event.metadata = rawMetadata
            event.was_zapping = wasZapping
            event.increased_volume = increasedVolume
            event.start_date = DateTimeHelpers.formatDateToServer(metadataStartDate)
            // The end date is the moment of reporting, not a time supplied by the caller.
            event.end_date = DateTimeHelpers.formatDateToServer(currentDate)

            daoSession.gdaoAppSongEventDao.insert(event)
        }
    }

}
