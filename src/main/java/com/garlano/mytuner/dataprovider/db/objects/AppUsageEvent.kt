/*
 * Records app session start and end markers as rows keyed by a session id string, and reads them
 * back wrapped in read-only accessors. Each create call formats the given date for the server and
 * inserts one row whose startup flag marks a start (true) or an end (false). The two calls are
 * independent, so a start and its end are linked only by sharing the same session id. The private
 * constructor means wrappers come only from getAll.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppUsageEvent
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers
import java.util.Date

class AppUsageEvent private constructor(private val dbAppUsageEvent: GDAOAppUsageEvent) {

    val id: Long
        get() = dbAppUsageEvent.id.toLong()

    val sessionId: String
        get() = dbAppUsageEvent.session_id

    val date: String
        get() = dbAppUsageEvent.date

    val startup: Boolean
        get() = dbAppUsageEvent.startup

    companion object {

        fun getAll(session: DaoSession): List<AppUsageEvent>? {
            // Returns null when loadAll does, and null rows in the loaded list are skipped rather
            // than wrapped.
            val query = session.gdaoAppUsageEventDao.loadAll() ?: return null
            val result = ArrayList<AppUsageEvent>()
            for (dbEvent in query) {
                if (dbEvent != null) {
                    result.add(AppUsageEvent(dbEvent))
                }
            }
            return result
        }

        fun createSessionStartupEvent(session: DaoSession, sessionId: String, date: Date) {
            val event = GDAOAppUsageEvent()
            event.session_id = sessionId
            event.date = DateTimeHelpers.formatDateToServer(date)
            event.startup = true
            session.gdaoAppUsageEventDao.insert(event)
        }

        fun createSessionEndEvent(session: DaoSession, sessionId: String, date: Date) {
            val event = GDAOAppUsageEvent()
            event.session_id = sessionId
            event.date = DateTimeHelpers.formatDateToServer(date)
            event.startup = false
            session.gdaoAppUsageEventDao.insert(event)
        }

        fun deleteAll(session: DaoSession) {
            session.gdaoAppUsageEventDao.deleteAll()
        }
    }

}
