/*
 * Stores volume-change events as a start date plus start and end volume, and reads them back as
 * immutable Event values. Unlike the other event wrappers here, getAll copies each row into a data
 * class instead of wrapping it, and its return type is a non-null list.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppVolumeChangeEvent
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers
import java.util.Date

object AppVolumeChange {

    data class Event(
        val id: Long,
        val startDate: String,
        val startVolume: Float,
        val endVolume: Float
    )

    @JvmStatic
    fun getAll(session: DaoSession): List<Event> {
        return session.gdaoAppVolumeChangeEventDao.loadAll().map { toDomain(it) }
    }

    @JvmStatic
    fun deleteAll(session: DaoSession) {
        session.gdaoAppVolumeChangeEventDao.deleteAll()
    }

    @JvmStatic
    fun reportEvent(session: DaoSession, startDate: Date, startVolume: Float, endVolume: Float) {
        val dbEvent = GDAOAppVolumeChangeEvent()
        dbEvent.start_date = DateTimeHelpers.formatDateToServer(startDate)
        dbEvent.start_volume = startVolume
        dbEvent.end_volume = endVolume

        session.gdaoAppVolumeChangeEventDao.insert(dbEvent)
    }

    /**
     * Copies the row's fields into Event, so later changes to the greenDAO entity do not show in
     * the result.
     */
    private fun toDomain(dbEvent: GDAOAppVolumeChangeEvent): Event {
        return Event(
                dbEvent.id.toLong(),
                dbEvent.start_date,
                dbEvent.start_volume,
                dbEvent.end_volume
        )
    }
}
