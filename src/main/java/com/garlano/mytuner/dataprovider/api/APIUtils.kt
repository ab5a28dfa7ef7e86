/*
 * Turns the event records stored through a DaoSession into lists of string-keyed maps with
 * snake_case keys. Each method reads all stored events of one kind through that kind's getAll and
 * copies selected fields into one map per record. It returns null instead of an empty list when
 * nothing is stored. Usage events are the exception: they are merged per session into one
 * start/end map. The methods share no state, so they can be called in any order.
 */
package com.garlano.mytuner.dataprovider.api

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent
import com.garlano.mytuner.dataprovider.db.objects.AppVolumeChange

object APIUtils {
    /**
     * Builds one map per playback event and returns null when getAll yields null or an empty list.
     */
    fun getAllPlaybackEvents(session: DaoSession): List<HashMap<String, Any?>>? {
        val events = AppPlaybackEvent.getAll(session)
        if (events == null || events.isEmpty()) {
            return null
        }
        val eventList = ArrayList<HashMap<String, Any?>>()
        for (event in events) {
            val map = HashMap<String, Any?>()
            map["radio_id"] = event.getRadio()
            map["stream_id"] = event.getStream()
            map["success"] = event.getSuccess()
            map["start_date"] = event.getStartDate()
            map["end_date"] = event.getEndDate()
            // The stored play date is sent under the key connecting_date.
            map["connecting_date"] = event.getPlayDate()
            map["error_description"] = event.getErrorDescription()
            // The stored metadata value is sent under the key has_metadata.
            map["has_metadata"] = event.getMetadata()
            map["source"] = event.getSource()
            eventList.add(map)
        }
        return eventList
    }

    fun getAllSongEvents(session: DaoSession): List<HashMap<String, Any?>>? {
        val events = AppSongEvent.getAll(session)
        if (events == null || events.isEmpty()) {
            return null
        }
        val eventList = ArrayList<HashMap<String, Any?>>()
        for (event in events) {
            val map = HashMap<String, Any?>()
            map["radio_id"] = event.radio
            map["song_id"] = event.song
            map["start_date"] = event.startDate
            map["end_date"] = event.endDate
            map["was_zapping"] = event.wasZapping
            map["metadata"] = event.metadata
            // The value comes from the hasIncreasedVolume() call, not from a stored field.
            map["increased_volume"] = event.hasIncreasedVolume()
            eventList.add(map)
        }
        return eventList
    }

    fun getAllPodcastEvents(session: DaoSession): List<HashMap<String, Any?>>? {
        val events = AppPodcastEvent.getAll(session)
        if (events == null || events.isEmpty()) {
            return null
        }
        val eventList = ArrayList<HashMap<String, Any?>>()
        for (event in events) {
            val map = HashMap<String, Any?>()
            map["podcast_id"] = event.podcastId
            map["episode_id"] = event.episodeId
            map["start_date"] = event.startDate
            // As with playback events, the play date goes out under connecting_date.
            map["connecting_date"] = event.playDate
            map["time_played"] = event.timePlayed
            map["success"] = event.success
            eventList.add(map)
        }
        return eventList
    }

    /**
     * Merges usage records by sessionId into maps of the form {start_date, end_date}. A startup
     * record writes start_date, and any other record writes end_date. If a session has several
     * records of the same kind, the last one wins. Results come back in HashMap order, not in
     * event order.
     */
    fun getAllUsageEvents(session: DaoSession): List<HashMap<String, Any?>>? {
        val events = AppUsageEvent.getAll(session)
        if (events == null || events.isEmpty()) {
            return null
        }
        val startEnd = HashMap<String, HashMap<String, Any?>>()
        for (event in events) {
            val sessionId = event.sessionId
            var map = startEnd[sessionId]
            if (map == null) {
                map = HashMap()
            }
            if (event.startup) {
                map["start_date"] = event.date
            } else {
                // A date of "0" becomes a null end_date. For example, session s with a startup at
                // "100" and an end at "0" yields {start_date="100", end_date=null}.
                if (event.date == "0") {
                    map["end_date"] = null
                } else {
                    map["end_date"] = event.date
                }
            }

            // Writing the map back stores it when it was newly created. For an existing map, this
            // put is harmless.
            startEnd[sessionId] = map
        }

        val eventList = ArrayList<HashMap<String, Any?>>()
        for (entry in startEnd.values) {
            // Sessions with no startup record are dropped. For example, a session holding only an
            // end record at "200" produces no entry.
            if (entry.containsKey("start_date")) {
                eventList.add(entry)
            }
        }

        return eventList
    }

    /**
     * Maps each volume change to its start date and its start and end volumes, and returns null
     * when none are stored.
     */
    fun getAllVolumeChangeEvents(session: DaoSession): List<HashMap<String, Any?>>? {
        val events = AppVolumeChange.getAll(session)
        if (events.isEmpty()) {
            return null
        }
        val eventList = ArrayList<HashMap<String, Any?>>()
        for (event in events) {
            val startDate = event.startDate
            val fromVolume = event.startVolume
            val toVolume = event.endVolume
            val map = HashMap<String, Any?>()
            map["start_date"] = startDate
            map["start_volume"] = fromVolume
            map["end_volume"] = toVolume
            eventList.add(map)
        }
        return eventList
    }
}
