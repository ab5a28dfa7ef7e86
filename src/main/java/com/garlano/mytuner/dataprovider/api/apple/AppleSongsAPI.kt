/*
 * Looks up one music track by keywords and country through a Retrofit service that parses JSON
 * with Gson and returns a Guava future. getSongInfo blocks on that future for at most
 * NETWORK_TIMEOUT_SECONDS, takes the first result and turns it into AppleSongMetadata only when
 * the five needed fields are present. The Retrofit instance and the service are built once, when
 * the object is first used, and every call shares them.
 */
package com.garlano.mytuner.dataprovider.api.apple

import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.annotations.SerializedName
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import retrofit2.Retrofit
import retrofit2.adapter.guava.GuavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

object AppleSongsAPI {
    private const val NETWORK_TIMEOUT_SECONDS = 30
    /** The song search service; the system property "mytuner.apple.url" points it elsewhere. */
    private val BASE_URL = System.getProperty("mytuner.apple.url", "http://127.0.0.1:18090/")

    private val sAppleRetrofit: Retrofit = Retrofit.Builder().baseUrl(BASE_URL)
        .addCallAdapterFactory(GuavaCallAdapterFactory.create())
        .addConverterFactory(GsonConverterFactory.create()).build()
    private val sAppleService: AppleApiService = sAppleRetrofit.create(AppleApiService::class.java)

    @JvmStatic
    fun getSongInfo(keywords: String, countryCode: String): AppleSongMetadata? {
        // Empty keywords skip the network and give null.
        if (keywords.isEmpty()) return null

        // "pr" in any letter case is searched as "us", and the returned metadata carries that
        // substituted code.
        val validCountryCode = if (countryCode.equals("pr", ignoreCase = true)) {
            "us"
        } else {
            countryCode
        }

        try {
            // get blocks the calling thread, and a reply slower than 30 seconds ends in a
            // TimeoutException, caught below.
            val search = sAppleService.search(keywords, validCountryCode).get(
                NETWORK_TIMEOUT_SECONDS.toLong(), TimeUnit.SECONDS
            )
            // The request asks for limit=1, so at most one result is expected; a missing body or
            // an empty list gives null.
            val info = search?.results?.firstOrNull()

            return if (info != null && isSongInfoValid(info, info.artwork)) {
                // Each field asserted here was checked for null by isSongInfoValid just above.
                AppleSongMetadata(
                    trackId = info.trackId!!,
                    trackName = info.trackName!!,
                    artist = info.artistName!!,
                    artworkUrl = info.artwork!!,
                    countryCode = validCountryCode,
                    previewUrl = info.previewUrl!!
                )
            } else {
                null
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } catch (e: ExecutionException) {
            e.printStackTrace()
        } catch (e: TimeoutException) {
            e.printStackTrace()
        }

        // Reached only after one of the three caught exceptions has been printed.
        return null
    }

    private fun isSongInfoValid(result: AppleSearchResult, resizedArtwork: String?): Boolean {
        return (result.trackId != null
                && result.trackName != null
                && result.artistName != null
                && resizedArtwork != null
                && result.previewUrl != null)
    }

    class AppleSearch {
        @SerializedName("results")
        var results: MutableList<AppleSearchResult>? = null
    }

    class AppleSearchResult {
        @SerializedName("trackId")
        var trackId: Long? = null

        @SerializedName("trackName")
        var trackName: String? = null

        @SerializedName("artistName")
        var artistName: String? = null

        /**
         * AppleSongMetadata resizes this URL when it is built.
         */
        @SerializedName("artworkUrl60")
        var artwork: String? = null

        @SerializedName("previewUrl")
        var previewUrl: String? = null
    }

    interface AppleApiService {
        @GET("search?media=music&entity=musicTrack&limit=1")
        fun search(
            @Query("term") keywords: String,
            @Query("country") countryCode: String
        ): ListenableFuture<AppleSearch?>
    }
}
