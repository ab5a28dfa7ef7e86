/*
 * Talks to the catalog server through a Retrofit service built by init, with Gson bodies, Guava
 * futures and thirty-second OkHttp connect and read timeouts. The object holds that service and
 * the application context as shared state, so init must run before any other call. Until then most
 * calls return null, an empty list or nothing, while updateRadios and getHomeTabs throw. Some
 * methods hand the future back to the caller; others block on it with the same timeout and treat a
 * non-zero error code as failure. Catalog updates and statistics go through a greenDAO DaoSession,
 * which writes new rows or deletes uploaded events.
 */
package com.garlano.mytuner.dataprovider.api

import android.content.Context
import android.os.Build
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenre
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioList
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent
import com.garlano.mytuner.dataprovider.db.objects.AppVolumeChange
import com.garlano.mytuner.dataprovider.db.objects.Podcast
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.garlano.mytuner.dataprovider.db.objects.Setting
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.guava.GuavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Builds a language_country tag, mapping the legacy codes Java may report (iw, in, ji) to he, id
 * and yi. Comparing with Locale("iw").language matches whichever form the runtime uses. Hebrew in
 * Israel gives "he_IL"; a locale with no country gives, for example, "en_".
 */
fun Locale.toSimplifiedString(): String {
    val lang = when (language) {
        Locale("iw").language -> "he"
        Locale("in").language -> "id"
        Locale("ji").language -> "yi"
        else -> language
    }

    return "${lang}_${country}"
}

/**
 * The catalog API. Its base URL is the system property "mytuner.api.url" (default a server on this
 * machine), read by init. Calls made before init return null.
 */
object API {
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:18090/"
    /**
     * Used both for the OkHttp connect and read timeouts and as the wait limit on each blocking
     * future get.
     */
    private const val NETWORK_TIMEOUT_SECONDS = 30L

    /**
     * Read only by registerDevice, for the screen size. Storing the application context avoids
     * holding on to an Activity.
     */
    private var appContext: Context? = null
    /**
     * Null until init; each public method checks it before making a request.
     */
    private var service: CatalogService? = null

    /** A search split into station ids and podcasts, as the search screens show it. */
    class SearchResult(
        val searchUuid: String?,
        val stations: List<Long>,
        val podcasts: List<APIResponse.APIPodcast>
    )

    /** The catalog rows changed since the timestamp the client sent. */
    internal class RadiosUpdate : APIResponse.BaseResponse() {
        /**
         * The server time of this update, saved as setting_key.server_timestamp. Each list below
         * may be null, and a null list writes nothing of that kind.
         */
        @SerializedName("timestamp") var timestamp: Long = 0
        @SerializedName("countries") var countries: List<GDAOCountry>? = null
        @SerializedName("states") var states: List<GDAOState>? = null
        @SerializedName("cities") var cities: List<GDAOCity>? = null
        @SerializedName("genres") var genres: List<GDAOGenre>? = null
        @SerializedName("radios") var radios: List<GDAORadio>? = null
        @SerializedName("streams") var streams: List<GDAOStream>? = null
        @SerializedName("radios_cities") var radiosCities: List<GDAORadioCity>? = null
        @SerializedName("radios_genres") var radiosGenres: List<GDAORadioGenre>? = null
        @SerializedName("radio_lists") var radioLists: List<GDAORadioList>? = null
        @SerializedName("radio_list_details") var radioListDetails: List<GDAORadioListDetail>? = null
    }

    /**
     * Retrofit turns each annotated method into an HTTP call, and the Guava adapter returns its
     * result as a ListenableFuture that yields the Gson-parsed body.
     */
    internal interface CatalogService {
        @POST("v1/devices")
        fun registerDevice(@Body body: APIBody.RegisterDeviceBody): ListenableFuture<APIResponse.RegisterDevice>

        @POST("v1/push-tokens")
        fun registerPushToken(@Body body: APIBody.RegisterPushTokenBody): ListenableFuture<APIResponse.BaseResponse>

        @GET("v1/geolocation")
        fun getGeolocationCodes(@Query("app_codename") appCodename: String): ListenableFuture<APIResponse.Geolocation>

        @GET("v1/radios")
        fun getRadios(
            @Query(APIParams.RADIOS_APP_CODENAME) appCodename: String,
            @Query(APIParams.RADIOS_APP_VERSION) appVersion: String,
            @Query(APIParams.RADIOS_TIMESTAMP) timestamp: Long,
            @Query("locale") locale: String
        ): ListenableFuture<RadiosUpdate>

        @POST("v1/statistics")
        fun sendStatistics(@Body body: APIBody.SyncStatsBody): ListenableFuture<APIResponse.BaseResponse>

        @POST("v1/home")
        fun getHomeTabs(@Body body: APIBody.HomeBody): ListenableFuture<APIResponse.Home>

        @POST("v1/search")
        fun search(@Body body: APIBody.SearchBody): ListenableFuture<APIResponse.Search>

        @POST("v1/search/feedback")
        fun searchFeedback(@Body body: APIBody.SearchFeedbackBody): ListenableFuture<APIResponse.BaseResponse>

        @GET("v1/podcasts/tops")
        fun getPodcasts(@Query("country_code") countryCode: String): ListenableFuture<APIResponse.PodcastTops>

        @GET("v1/podcasts/{id}")
        fun getPodcastInfo(@Path("id") podcastId: Long): ListenableFuture<APIResponse.PodcastInfo>

        @GET("v1/podcasts/{id}/episodes")
        fun getPodcastEpisodes(@Path("id") podcastId: Long): ListenableFuture<APIResponse.PodcastEpisodes>
    }

    @JvmStatic
    fun init(context: Context) {
        // The application context is kept rather than the one passed in.
        appContext = context.applicationContext
        val client = OkHttpClient.Builder()
            .connectTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
        // Retrofit needs the base URL, including a system property override, to end with a slash,
        // or building fails. The base URL is read only here, and calling init again replaces the
        // service.
        service = Retrofit.Builder()
            .baseUrl(System.getProperty("mytuner.api.url", DEFAULT_BASE_URL))
            .client(client)
            .addCallAdapterFactory(GuavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CatalogService::class.java)
    }

    /** Describes this device to the server, which answers the device token. */
    @JvmStatic
    fun registerDevice(appCodename: String, appVersion: String): ListenableFuture<APIResponse.RegisterDevice>? {
        // Null before init.
        val context = appContext ?: return null
        val metrics = context.resources.displayMetrics
        val locale = Locale.getDefault()
        // The body carries the platform, OS release, simplified locale, model, screen width and
        // height in pixels, country and app identity.
        return service?.registerDevice(
            APIBody.RegisterDeviceBody(
                null, "android", Build.VERSION.RELEASE ?: "", locale.toSimplifiedString(),
                Build.MODEL ?: "", metrics.widthPixels, metrics.heightPixels, locale.country,
                appCodename, appVersion
            )
        )
    }

    @JvmStatic
    @JvmOverloads
    fun registerPushToken(
        appCodename: String,
        deviceToken: String,
        firebasePushToken: String?,
        pushToken: String? = null
    ): ListenableFuture<APIResponse.BaseResponse>? = service?.registerPushToken(
        APIBody.RegisterPushTokenBody(appCodename, deviceToken, pushToken ?: "", firebasePushToken)
    )

    @JvmStatic
    fun getGeolocationCodes(appCodename: String): ListenableFuture<APIResponse.Geolocation>? =
        service?.getGeolocationCodes(appCodename)

    /**
     * Asks for the catalog rows changed since the timestamp and writes them, with the new server
     * timestamp, the request times and the content locale, into the database in one transaction.
     * Throws when the request fails or the server answers an error.
     */
    @JvmStatic
    fun updateRadios(session: DaoSession, timestamp: Long, appCodename: String, appVersion: String, locale: String) {
        val service = service ?: throw IllegalStateException("API not initialized")
        // Recorded before the request, so a failed or timed-out attempt still leaves its request
        // time.
        Setting.setSetting(session, "setting_key.network_requests.last_requested", nowSeconds().toString())

        // Blocks the calling thread up to the timeout. TimeoutException, ExecutionException and
        // interruption propagate to the caller.
        val update = service.getRadios(appCodename, appVersion, timestamp, locale)
            .get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (update.errorCode != 0) throw IOException("Radios update failed: ${update.errorMessage}")

        // All inserts and settings commit together, so the saved server timestamp never advances
        // without its rows. insertOrReplace overwrites rows whose keys already exist.
        session.runInTx {
            update.countries?.let { session.gdaoCountryDao.insertOrReplaceInTx(it) }
            update.states?.let { session.gdaoStateDao.insertOrReplaceInTx(it) }
            update.cities?.let { session.gdaoCityDao.insertOrReplaceInTx(it) }
            update.genres?.let { session.gdaoGenreDao.insertOrReplaceInTx(it) }
            update.radios?.let { session.gdaoRadioDao.insertOrReplaceInTx(it) }
            update.streams?.let { session.gdaoStreamDao.insertOrReplaceInTx(it) }
            update.radiosCities?.let { session.gdaoRadioCityDao.insertOrReplaceInTx(it) }
            update.radiosGenres?.let { session.gdaoRadioGenreDao.insertOrReplaceInTx(it) }
            update.radioLists?.let { session.gdaoRadioListDao.insertOrReplaceInTx(it) }
            update.radioListDetails?.let { session.gdaoRadioListDetailDao.insertOrReplaceInTx(it) }
            Setting.setSetting(session, "setting_key.server_timestamp", update.timestamp.toString())
            Setting.setSetting(session, "setting_key.network_requests.last_received", nowSeconds().toString())
            Setting.setSetting(session, "setting_key.current_locale", locale)
        }
        // Entities cached before the update would hide the new rows.
        session.clear()
    }

    /**
     * Uploads the stored playback, song, usage, podcast and volume events; they are deleted once
     * the server has taken them. Nothing is sent when there are no events.
     */
    @JvmStatic
    fun sendStatistics(session: DaoSession, appCodename: String, appVersion: String, deviceToken: String, userToken: String?) {
        // Before init this returns without sending or deleting anything.
        val service = service ?: return
        val body = APIBody.SyncStatsBody(
            appCodename, appVersion, deviceToken, userToken,
            APIUtils.getAllPlaybackEvents(session),
            APIUtils.getAllSongEvents(session),
            APIUtils.getAllUsageEvents(session),
            APIUtils.getAllPodcastEvents(session),
            APIUtils.getAllVolumeChangeEvents(session)
        )
        // The skip tests the five fields for null, not for emptiness.
        if (body.playbackStats == null && body.songStats == null && body.usageStats == null &&
            body.podcastStats == null && body.volumeChangeStats == null
        ) return

        // Blocks up to the timeout and lets exceptions propagate. In that case, or when the server
        // answers an error code, the events stay stored for a later attempt.
        val response = service.sendStatistics(body).get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        if (response.errorCode == 0) {
            AppPlaybackEvent.deleteAll(session)
            AppSongEvent.deleteAll(session)
            AppUsageEvent.deleteAll(session)
            AppPodcastEvent.deleteAll(session)
            AppVolumeChange.deleteAll(session)
        }
    }

    /**
     * Unlike most wrappers, this throws before init, and it returns the future without waiting on
     * it.
     */
    @JvmStatic
    fun getHomeTabs(
        appCodename: String,
        countryCode: String,
        locale: String,
        deviceToken: String,
        topType: String
    ): ListenableFuture<APIResponse.Home> =
        (service ?: throw IllegalStateException("API not initialized"))
            .getHomeTabs(APIBody.HomeBody(appCodename, countryCode, locale, "", deviceToken, topType))

    /** Null when the request fails or the server answers an error. */
    @JvmStatic
    fun search(query: String, appCodename: String, countryCode: String, locale: String, deviceToken: String): SearchResult? {
        // For example, results radio 5, podcast 9, radio 7 give stations [5, 7] and one podcast
        // with id 9; other types are dropped.
        val response = requestSearch(query, appCodename, countryCode, locale, deviceToken) ?: return null
        // A missing result list gives an empty result rather than null.
        val results = response.searchResults.orEmpty()
        return SearchResult(
            response.searchUuid,
            results.filter { it.type == "radio" }.map { it.id },
            results.filter { it.type == "podcast" }.map { result ->
                APIResponse.APIPodcast().apply {
                    id = result.id
                    name = result.name
                    artistName = result.artistName
                    artworkUrl = result.artworkUrl
                }
            }
        )
    }

    /**
     * The search results as one list in the server's order: radios from the database (ids it does
     * not hold are skipped) and podcasts from the answer.
     */
    @JvmStatic
    fun searchSingle(
        session: DaoSession,
        query: String,
        appCodename: String,
        countryCode: String,
        locale: String,
        deviceToken: String
    ): List<UserSelectable> {
        // A failed search gives an empty list, which looks the same as no matches.
        val response = requestSearch(query, appCodename, countryCode, locale, deviceToken) ?: return emptyList()
        return response.searchResults.orEmpty().mapNotNull { result ->
            when (result.type) {
                "radio" -> Radio.get(session, result.id)
                "podcast" -> Podcast(result.id, result.name, null, result.artistName, result.artworkUrl)
                else -> null
            }
        }
    }

    /**
     * Returns null before init, on any exception including timeouts, or on a non-zero error code.
     */
    private fun requestSearch(query: String, appCodename: String, countryCode: String, locale: String, deviceToken: String): APIResponse.Search? =
        try {
            service?.search(APIBody.SearchBody(appCodename, query, countryCode, locale, deviceToken, ""))
                ?.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                ?.takeIf { it.errorCode == 0 }
        } catch (e: Exception) {
            null
        }

    /** Reports which result of a search was clicked; the answer is not awaited. */
    @JvmStatic
    fun searchFeedback(appCodename: String, searchUuid: String, clickedPosition: Int, clickedObjectType: String, objectId: Long) {
        // The returned future is dropped, so its errors are never seen. Nothing happens before
        // init.
        service?.searchFeedback(
            APIBody.SearchFeedbackBody(appCodename, searchUuid, clickedPosition, clickedObjectType, objectId)
        )
    }

    /**
     * Null before init, on failure, on an error code, or when the answer has no podcasts field.
     */
    @JvmStatic
    fun getPodcasts(countryCode: String): List<APIResponse.APIPodcast>? =
        blockingGet { it.getPodcasts(countryCode) }?.podcasts

    @JvmStatic
    fun getPodcastInfo(podcastId: Long): APIResponse.APIPodcastInfo? =
        blockingGet { it.getPodcastInfo(podcastId) }?.podcast

    @JvmStatic
    fun getPodcastEpisodes(podcastId: Long): List<APIResponse.APIPodcastEpisode>? =
        blockingGet { it.getPodcastEpisodes(podcastId) }?.episodes

    /**
     * Failures of the network itself (no connection, timeouts, cancelled or interrupted calls) are
     * expected and not worth reporting; anything else is.
     */
    @JvmStatic
    fun shouldReportFutureException(e: Throwable): Boolean {
        // Only one level of ExecutionException is unwrapped. An ExecutionException wrapping a
        // SocketTimeoutException, which is an IOException, gives false; one wrapping an
        // IllegalStateException gives true.
        val cause = if (e is ExecutionException) e.cause ?: e else e
        return cause !is IOException && cause !is TimeoutException &&
            cause !is CancellationException && cause !is InterruptedException
    }

    /** Null when the call fails or the server answers an error code. */
    private fun <T : APIResponse.BaseResponse> blockingGet(call: (CatalogService) -> ListenableFuture<T>): T? =
        try {
            // Because of service?.let, the call lambda is not invoked before init.
            service?.let(call)?.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS)?.takeIf { it.errorCode == 0 }
        } catch (e: Exception) {
            null
        }

    /**
     * Unix seconds, stored as decimal strings in the settings that updateRadios writes.
     */
    private fun nowSeconds() = System.currentTimeMillis() / 1000
}
