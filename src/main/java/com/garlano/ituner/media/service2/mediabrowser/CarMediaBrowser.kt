/*
 * Builds the tree of browsable and playable media items shown to a car media browser. loadNode
 * turns a node ID into the children of that node. Fixed IDs map to repository lists. IDs with a
 * prefix carry a numeric region or podcast ID after a slash. search runs a query and maps the hits
 * the same way. mapParentIdToPlaylist reads the same ID scheme in reverse, to tell the playback
 * queue which list a chosen item came from. Stations and episodes become playable leaf items,
 * while regions and podcasts become browsable folders whose IDs lead back into loadNode.
 */
package com.garlano.ituner.media.service2.mediabrowser

import android.content.Context
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import androidx.core.net.toUri
import com.garlano.ituner.media.service2.queue.PlaylistOrigin
import com.garlano.ituner.repositories.AppContentRepository
import com.garlano.ituner.repositories.model.RegionData
import com.garlano.ituner.repositories.search.SearchRepository
import com.garlano.ituner.usecases.location.GetLastLocationAny
import com.garlano.itunerlib.R
import com.garlano.mytuner.dataprovider.db.objects.Playable
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.UserLocation
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable

class CarMediaBrowser(
    private val context: Context,
    private val repository: AppContentRepository,
    private val searchRepository: SearchRepository,
    private val getLocation: GetLastLocationAny,
    private val getDeviceToken: () -> Any?,
) {
    /**
     * Returns null for an ID it does not recognise. The user location is read once per call and
     * passed to every subtitle builder.
     */
    fun loadNode(nodeId: String): List<MediaBrowserCompat.MediaItem>? {
        val location = getLocation()
        return when (nodeId) {
            BROWSABLE_ROOT -> buildRootBrowsable()
            BROWSABLE_FAVORITES -> repository.getFavorites().map { mapUserSelectable(it.selectable, location) }
            BROWSABLE_RECENTS -> {
                repository.getRecents().map { mapUserSelectable(it.selectable, location) }
            }
            // Top stations and region stations are capped at 200 items per node.
            BROWSABLE_TOP_STATIONS -> repository.getTopStations(200).map { buildPlayableNode(it, location) }
            BROWSABLE_STATION_REGION_LIST -> repository.getStationRegions().map { buildRegionNode(it) }
            BROWSABLE_NEAR_ME -> repository.getNearMeStations().map { buildPlayableNode(it, location) }
            BROWSABLE_PODCASTS -> repository.getPodcasts().map { buildPodcastNode(it, location) }
            else -> when {
                nodeId.startsWith(BROWSABLE_STATION_REGION_DETAIL) -> {
                    val id = nodeId.splitToSequence(MEDIA_ID_DELIMITER).last()
                    repository.getStationsFromRegion(id.toLong(), 200).map { buildPlayableNode(it, location) }
                }
                nodeId.startsWith(BROWSABLE_PODCAST_EPISODES) -> {
                    val id = nodeId.splitToSequence(MEDIA_ID_DELIMITER).last()
                    repository.getPodcastEpisodes(id.toLong()).map { buildPlayableNode(it, location) }
                }
                else -> null
            }
        }
    }

    fun search(query: String): List<MediaBrowserCompat.MediaItem>? {
        val location = getLocation()
        // Any exception from the search repository becomes null rather than reaching the caller. A
        // successful search with no hits gives an empty list.
        return runCatching { searchRepository.searchSingle(query, "") }.getOrNull()?.map { mapUserSelectable(it, location) }
    }

    /**
     * Mirrors the IDs handled by loadNode: "NAV_STATION_REGION_DETAIL/42" gives
     * RegionStations(42). The region list and podcast list folders, the root and unknown IDs all
     * give None. The null check must come first, because the later branches call startsWith on
     * parentId.
     */
    fun mapParentIdToPlaylist(parentId: String?): PlaylistOrigin {
        return when {
            parentId == null -> PlaylistOrigin.None
            parentId == BROWSABLE_FAVORITES -> PlaylistOrigin.FavoriteStations
            parentId == BROWSABLE_RECENTS -> PlaylistOrigin.RecentStations
            parentId == BROWSABLE_TOP_STATIONS -> PlaylistOrigin.TopStations
            parentId.startsWith(BROWSABLE_STATION_REGION_DETAIL) -> {
                val regionId = parentId.splitToSequence(MEDIA_ID_DELIMITER).last()
                PlaylistOrigin.RegionStations(regionId.toLong())
            }
            parentId == BROWSABLE_NEAR_ME -> PlaylistOrigin.NearMeStations
            parentId.startsWith(BROWSABLE_PODCAST_EPISODES) -> {
                val podcastId = parentId.splitToSequence(MEDIA_ID_DELIMITER).last()
                PlaylistOrigin.Podcast(podcastId.toLong())
            }
            else -> PlaylistOrigin.None
        }
    }

    /**
     * The root order is top stations, then regions (when present), favorites, recents, near me and
     * podcasts.
     */
    private fun buildRootBrowsable(): List<MediaBrowserCompat.MediaItem> = ArrayList<MediaBrowserCompat.MediaItem>().apply {
        val top = buildBrowsableNode(BROWSABLE_TOP_STATIONS, title = context.getString(R.string.TRANS_HOME_HEADER_TOP))
        val favorites = buildBrowsableNode(BROWSABLE_FAVORITES, title = context.getString(R.string.TRANS_HOME_HEADER_FAVORITES))
        val recents = buildBrowsableNode(BROWSABLE_RECENTS, title = context.getString(R.string.TRANS_HOME_HEADER_RECENTS))
        val nearMe = buildBrowsableNode(BROWSABLE_NEAR_ME, title = context.getString(R.string.TRANS_HOME_HEADER_NEAR_ME))
        val podcasts = buildBrowsableNode(BROWSABLE_PODCASTS, title = context.getString(R.string.TRANS_DRAWER_ROW_PODCASTS))
        // The regions folder appears only when the repository reports stations grouped by region.
        val regions = if (repository.hasStationsByRegions()) {
            buildBrowsableNode(BROWSABLE_STATION_REGION_LIST, title = context.getString(R.string.TRANS_DRAWER_ROW_LOCAL_REGIONS))
        } else null

        add(top); regions?.let { add(it) }
        add(favorites); add(recents); add(nearMe)
        add(podcasts)
    }

    /**
     * The playable item keeps the playable's own mediaID, which is what the player receives when
     * the item is chosen.
     */
    private fun buildPlayableNode(
        playable: Playable,
        location: UserLocation?,
    ): MediaBrowserCompat.MediaItem = buildPlayableNode(
        id = playable.mediaID,
        title = playable.title,
        subtitle = playable.getSubTitle(location),
        iconUri = playable.imageURL.toUri()
    )

    /**
     * Region folders carry no icon. Their subtitle is a localised station count.
     */
    private fun buildRegionNode(
        region: RegionData,
    ): MediaBrowserCompat.MediaItem = buildBrowsableNode(
        id = formatMediaId(BROWSABLE_STATION_REGION_DETAIL, region.id),
        title = region.name,
        subtitle = context.getString(R.string.TRANS_COUNT_LABEL_STATIONS, region.stationsCount.toString())
    )

    /**
     * Podcasts are folders, not playable items, so choosing one browses into its episode list
     * through a NAV_PODCAST_EPISODES ID.
     */
    private fun buildPodcastNode(
        podcast: Podcast,
        location: UserLocation?,
    ): MediaBrowserCompat.MediaItem = buildBrowsableNode(
        id = formatMediaId(BROWSABLE_PODCAST_EPISODES, podcast.id),
        title = podcast.title,
        subtitle = podcast.getSubTitle(location),
        iconUri = podcast.artworkUrl.toUri()
    )

    /**
     * Subtitle and icon are optional here. Region folders and root folders leave them null.
     */
    private fun buildBrowsableNode(
        id: String,
        title: CharSequence,
        subtitle: CharSequence? = null,
        iconUri: Uri? = null,
    ): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(id)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIconUri(iconUri)
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * Same builder as buildBrowsableNode, except every field is required and the item is flagged
     * playable.
     */
    private fun buildPlayableNode(
        id: String,
        title: CharSequence,
        subtitle: CharSequence,
        iconUri: Uri,
    ): MediaBrowserCompat.MediaItem {
        val description = MediaDescriptionCompat.Builder()
            .setMediaId(id)
            .setTitle(title)
            .setSubtitle(subtitle)
            .setIconUri(iconUri)
            .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    /**
     * Anything that is not a Podcast is cast to Playable. A selectable of any other type throws
     * ClassCastException.
     */
    private fun mapUserSelectable(selectable: UserSelectable, location: UserLocation?): MediaBrowserCompat.MediaItem = when (selectable) {
        is Podcast -> buildPodcastNode(selectable, location)
        else -> buildPlayableNode(selectable as Playable, location)
    }

    /**
     * For example, type "NAV_STATION_REGION_DETAIL" with id 42 gives
     * "NAV_STATION_REGION_DETAIL/42".
     */
    private fun formatMediaId(type: String, id: Long) = "$type$MEDIA_ID_DELIMITER$id"

    companion object {
        const val PLAYABLE_RADIO = "RADIO"
        const val PLAYABLE_PODCAST_EPISODE = "PODCAST_EPISODE"

        const val BROWSABLE_ROOT = "__ROOT__"
        const val BROWSABLE_FAVORITES = "NAV_FAVORITES"
        const val BROWSABLE_RECENTS = "NAV_RECENTS"
        const val BROWSABLE_TOP_STATIONS = "NAV_STATION_TOPS"
        const val BROWSABLE_STATION_REGION_LIST = "NAV_STATION_REGION_LIST"
        const val BROWSABLE_STATION_REGION_DETAIL = "NAV_STATION_REGION_DETAIL"
        const val BROWSABLE_NEAR_ME = "NAV_NEAR_ME"
        const val BROWSABLE_PODCASTS = "NAV_PODCASTS"
        const val BROWSABLE_PODCAST_EPISODES = "NAV_PODCAST_EPISODES"

        const val NODE_EMPTY = "__EMPTY__"

        /**
         * Only the text after the last slash is parsed as the ID, so prefixes must not end in a
         * numeric segment.
         */
        private const val MEDIA_ID_DELIMITER = '/'
    }
}
