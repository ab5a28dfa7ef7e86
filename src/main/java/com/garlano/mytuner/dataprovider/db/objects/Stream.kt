/*
 * Loads one stream row by id from the session's DAO and exposes its id and radio. get returns null
 * when no row has that id.
 */
package com.garlano.mytuner.dataprovider.db.objects

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream

/**
 * A stream row of the catalog; the playback statistics take the radio from it.
 */
class Stream private constructor(private val dbStream: GDAOStream) {
    val id: Long
        get() = dbStream.id

    val radio: Long
        get() = dbStream.radio

    companion object {
        fun get(session: DaoSession, streamId: Long): Stream? =
            session.gdaoStreamDao.load(streamId)?.let(::Stream)
    }
}
