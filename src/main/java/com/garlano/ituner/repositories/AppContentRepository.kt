/*
 * Puts country content and user content behind one object, forwarding each call to
 * CountryContentRepository or UserContentRepository without changing arguments or results.
 */
package com.garlano.ituner.repositories

import com.garlano.mytuner.dataprovider.db.objects.Radio

class AppContentRepository(private val content: CountryContentRepository,
                           private val userContent: UserContentRepository) {

    fun getTopStations(maxCount: Int) = content.getTopStations(maxCount)

    /**
     * Near-me always asks for 60 stations; this layer takes no limit from callers.
     */
    fun getNearMeStations(): List<Radio> = content.getNearMeStations(60)

    fun hasStationsByRegions() = content.hasStationsByRegions()

    fun getStationRegions() = content.getStationRegions()

    fun getStationsFromRegion(regionId: Long, maxCount: Int) = content.getStationsFromRegion(regionId, maxCount)

    fun getStationsWithIdsSorted(ids: List<Long>) = content.getStationsWithIdsSorted(ids)
    fun getStationsWithIds(ids: List<Long>) = content.getStationsWithIds(ids)

    fun searchLocalStation(query: String) = content.searchLocalStation(query)

    fun getPodcasts() = content.getPodcasts()
    fun getPodcastEpisodes(podcastId: Long) = content.getPodcastEpisodes(podcastId)

    /**
     * Favorites and recents come from the user content repository; every call above comes from the
     * country content repository.
     */
    fun getFavorites() = userContent.getFavorites()

    fun getRecents() = userContent.getRecents()
    fun getFirstRecent() = userContent.getFirstRecent()
    fun getFirstRecentRadio() = userContent.getFirstRecentRadio()

}
