/*
 * Answers station and podcast queries for the current default country, taking the database session
 * from the MyApplication instance on each call. The country code is read from Preferences on every
 * access, so a change there applies to the next query. Location comes from the injected
 * GetLastLocationAny, invoked as a function.
 */
package com.garlano.ituner.repositories

import com.garlano.ituner.MyApplication
import com.garlano.ituner.preference.Preferences
import com.garlano.ituner.repositories.model.RegionData
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.mytuner.dataprovider.db.objects.Country
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.RadioList

class CountryContentRepository(private val getLocation: GetLastLocationAny) {

    fun getTopStations(maxCount: Int): List<Radio> {
        val currentCountry = Country.getByCountryCode(
            MyApplication.getInstance().daoSession,
            currentCountryCode
        )
        val daoSession = MyApplication.getInstance().daoSession

        // A negative maxCount is mapped to 1000; for example -1 becomes 1000 while 25 stays 25.
        val count = if (maxCount >= 0) maxCount else 1000

        // Without a known country the global top list is used; countries flagged useStates rank by
        // the state nearest the last location; the rest use the country-wide top list.
        return if (currentCountry == null) {
            Radio.getTop(daoSession, count)
        } else if (currentCountry.useStates) {
            val location = getLocation()
            Radio.getTopForNearestState(daoSession, currentCountry.id, location, count)
        } else {
            Radio.getTopForCountry(daoSession, currentCountry.id, count)
        }
    }

    fun getNearMeStations(maxCount: Int): List<Radio> {
        // With no known location the result is an empty list and no query runs.
        val location = getLocation() ?: return emptyList()
        val count = if (maxCount >= 0) maxCount else 1000

        val daoSession = MyApplication.getInstance().daoSession
        return Radio.getClosest(daoSession, location, count) ?: emptyList()
    }

    fun hasStationsByRegions() = RadioList.hasStates(MyApplication.getInstance().daoSession)

    fun getStationRegions(): List<RegionData> {
        val daoSession = MyApplication.getInstance().daoSession

        // Runs one count query per region that has radios, so cost grows with the number of
        // regions.
        return RadioList.getAllWithRadios(daoSession).map {
            val count = Radio.countForRadioList(daoSession, it.id)
            RegionData(it.id, it.name, count)
        }
    }

    fun getStationsFromRegion(regionId: Long, maxCount: Int): List<Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        val count = if (maxCount >= 0) 1000 else -1

        return Radio.getAllForRadioList(daoSession, regionId, count)
    }

    fun getStationsWithIdsSorted(ids: List<Long>): List<Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        return Radio.getAllForIdsSorted(daoSession, ids)
    }

    fun getStationsWithIds(ids: List<Long>): HashMap<Long, Radio> {
        val daoSession = MyApplication.getInstance().daoSession
        return Radio.getAllForIds(daoSession, ids)
    }

    fun searchLocalStation(query: String) =
        MyApplication.getInstance().daoSession.run {
            // Goes through Preferences.getDefaultCountry, which throws when the stored code
            // matches no Country.
            Radio.searchRadio(this, query, Preferences.getDefaultCountry())
        }

    fun getPodcasts(): List<Podcast> {
        val currentCountry = Country.getByCountryCode(
            MyApplication.getInstance().daoSession,
            currentCountryCode
        )!!
        // A null from PodcastsRepository, meaning the API failed with nothing cached, becomes an
        // empty list.
        return PodcastsRepository.getPodcasts(currentCountry.code) ?: emptyList()
    }

    fun getPodcastEpisodes(podcastId: Long): List<PodcastEpisode> {
        // forceRefresh is true, so every call re-fetches episodes from the API and replaces the
        // cached ones.
        return PodcastsRepository.getEpisodesForPodcast(podcastId, true) ?: emptyList()
    }

    private val currentCountryCode: String
        get() = Preferences.getDefaultCountryCode()
}
