/*
 * Defines the JSON shapes of API replies, which Gson fills by matching each @SerializedName key to
 * a field. Every top-level reply class extends BaseResponse, so error_code and error_message
 * arrive beside the payload. Nested item classes such as SearchResult, APIPodcast and
 * RadioMetadata do not extend it. Nullable fields and lists stay null when their key is absent. A
 * lateinit field whose key was missing throws UninitializedPropertyAccessException when read.
 */
package com.garlano.mytuner.dataprovider.api

import com.google.gson.annotations.SerializedName

object APIResponse {
    /**
     * Open so that every reply class inherits the two error fields. They default to 0 and an empty
     * string when the keys are absent. The private setters stop Kotlin callers from changing them,
     * but Gson still writes them by reflection.
     */
    open class BaseResponse {
        @SerializedName("error_code")
        var errorCode: Int = 0
            private set

        @SerializedName("error_message")
        var errorMessage: String = ""
            private set
    }

    class Geolocation : BaseResponse() {
        @SerializedName("country_code")
        var countryCode: String? = null
        @SerializedName("latitude")
        var latitude: Double = 0.toDouble()
        @SerializedName("longitude")
        var longitude: Double = 0.toDouble()
        /**
         * Starts as an empty array, so a reply without this key leaves an empty array here rather
         * than null.
         */
        @SerializedName("geolocation_codes")
        var codes = arrayOf<String>()
    }

    class PodcastEpisodes : BaseResponse() {
        /**
         * Stays null when the key is absent, so callers must check it before iterating. The same
         * holds for the other nullable lists below.
         */
        @SerializedName("episodes")
        var episodes: List<APIPodcastEpisode>? = null
    }

    class PodcastInfo : BaseResponse() {
        @SerializedName("podcast")
        var podcast: APIPodcastInfo? = null
    }

    class PodcastTops : BaseResponse() {
        @SerializedName("tops")
        var podcasts: List<APIPodcast>? = null
    }

    class RegisterDevice : BaseResponse() {
        @SerializedName("device_token")
        var deviceToken: String? = null
    }

    class Search : BaseResponse() {
        @SerializedName("search_results")
        var searchResults: List<SearchResult>? = null

        @SerializedName("search_uuid")
        var searchUuid: String? = null
    }

    /**
     * Does not extend BaseResponse, because it is only an element of Search.searchResults. type is
     * kept as the raw string from the reply.
     */
    class SearchResult {
        @SerializedName("id")
        var id: Long = 0

        @SerializedName("artist_name")
        lateinit var artistName: String

        @SerializedName("type")
        lateinit var type: String

        @SerializedName("name")
        lateinit var name: String

        @SerializedName("artwork_url")
        lateinit var artworkUrl: String
    }

    class APIPodcastEpisode {
        @SerializedName("id")
        var id: Long = 0
        @SerializedName("title")
        var title: String? = null
        @SerializedName("parsed_date")
        var parsedDateSeconds: Long = 0
        @SerializedName("rank")
        var ranking: Long = 0
        @SerializedName("media_url")
        var mediaUrl: String? = null
    }

    /**
     * Item of PodcastTops and HomeTabItem. APIPodcastInfo repeats these fields and adds
     * description, but neither class inherits from the other.
     */
    class APIPodcast {
        @SerializedName("podcast_id")
        var id: Long = 0
        @SerializedName("position")
        var position: Int = 0
        @SerializedName("name")
        lateinit var name: String
        @SerializedName("artist_name")
        lateinit var artistName: String
        @SerializedName("artwork_url")
        lateinit var artworkUrl: String
    }

    class APIPodcastInfo {
        @SerializedName("podcast_id")
        var id: Long = 0
        @SerializedName("position")
        var position: Int = 0
        @SerializedName("name")
        lateinit var name: String
        @SerializedName("artist_name")
        lateinit var artistName: String
        @SerializedName("artwork_url")
        lateinit var artworkUrl: String
        @SerializedName("description")
        var description: String? = null
    }

    /**
     * Wraps one RadioMetadata entry per radio, keyed by radioId.
     */
    class Metadata : BaseResponse(){
        @SerializedName("radios_metadata")
        var radiosMetadata: List<RadioMetadata>? = null
    }

    class RadioMetadata {
        @SerializedName("radio_id")
        var radioId: Int = 0
        @SerializedName("artist_name")
        lateinit var artistName: String
        @SerializedName("track_name")
        lateinit var trackName: String
        @SerializedName("preview_url")
        lateinit var previewUrl: String
        @SerializedName("itunes_song_id")
        var itunesSongId: Long = 0
        @SerializedName("artwork_url_large")
        lateinit var artworkUrlLarge: String
        @SerializedName("metadata")
        lateinit var metadata: String
        /**
         * Defaults to false when the key is absent.
         */
        @SerializedName("no_metadata_available")
        var noMetadataAvailable: Boolean = false

        /**
         * Reads the lateinit artistName and trackName, so it throws if either key was missing from
         * the reply.
         */
        override fun toString(): String = "noMetadataAvailable => $noMetadataAvailable; artist => $artistName; => track => $trackName"
    }

    class Home : BaseResponse(){
        /**
         * Unlike the other reply lists, this is a lateinit non-null list, so reading it throws if
         * the key is missing.
         */
        @SerializedName("tabs")
        lateinit var tabs: List<HomeTab>
    }

    class HomeTab {
        @SerializedName("key")
        lateinit var key: String
        @SerializedName("name")
        lateinit var name: String
        @SerializedName("list")
        var tabItems: List<HomeTabItem>? = null
    }

    /**
     * Both fields are nullable and Gson fills whichever keys are present, so a caller must check
     * each field before using it.
     */
    class HomeTabItem {
        @SerializedName("radio")
        var radioId: Long? = null
        @SerializedName("podcast")
        var podcast: APIPodcast? = null
    }
}
