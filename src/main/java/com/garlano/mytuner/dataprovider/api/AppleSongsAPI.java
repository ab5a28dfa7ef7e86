/*
 * Queries song services over HTTP through Retrofit. One Retrofit instance, built when the class
 * loads, turns the AppleApiService interface into GET requests under BASE_URL that return Guava
 * futures. Gson fills the nested model classes from the JSON bodies: AppleChart down to Link
 * mirror the top-songs feed, and AppleSearch/AppleSearchResult mirror search and lookup results.
 * getSongInfo blocks on the term search, takes only the first result, checks that six values are
 * present and wraps it in an AppleSongMetadata, returning null otherwise.
 */
package com.garlano.mytuner.dataprovider.api;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Class for song information API requests towards Apple
 * <p>
 * <a href="https://www.apple.com/itunes/affiliates/resources/documentation/itunes-store-web-service-search-api.html">API Reference</a>
 */
public class AppleSongsAPI {

    /** The song search service; the system property "mytuner.apple.url" points it elsewhere. */
    private static final String BASE_URL = System.getProperty("mytuner.apple.url", "http://127.0.0.1:18090/");
    /**
     * Kept as long to match the Long limit path parameters of the chart endpoints.
     */
    private static final long DEFAULT_LIMIT = 25L;
    private static final int NETWORK_TIMEOUT_SECONDS = 30;

    private static final Retrofit sAppleRetrofit = new Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addCallAdapterFactory(GuavaCallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    private static final AppleApiService sAppleService = sAppleRetrofit.create(AppleApiService.class);


    public static class AppleChart {
        @SerializedName("feed")
        public Feed feed;

        private AppleChart() {}
    }

    public static class Feed {
        /**
         * Boxed and list fields stay null when the JSON lacks their key, so readers must check
         * them.
         */
        @SerializedName("entry")
        public List<Song> entry;

        private Feed() {}
    }

    public static class Song {
        @SerializedName("im:name")
        public Label name;
        @SerializedName("im:artist")
        public Label artist;
        @SerializedName("id")
        public Id id;
        @SerializedName("im:image")
        public List<Label> images;
        @SerializedName("link")
        public List<Link> links;

        private Song() {}
    }

    public static class Label {
        @SerializedName("label")
        public String label;
        @SerializedName("attributes")
        public HashMap<String, String> attributes;

        private Label() {}
    }

    public static class Id {
        @SerializedName("attributes")
        public IdAttributes attributes;

        private Id() {}
    }

    public static class IdAttributes {
        /**
         * Long rather than long, so an absent "im:id" gives null instead of zero.
         */
        @SerializedName("im:id")
        public Long value;

        private IdAttributes() {}
    }

    public static class Link {
        @SerializedName("attributes")
        public HashMap<String, String> attributes;

        private Link() {}
    }

    public static class AppleSearch {
        @SerializedName("results")
        public List<AppleSearchResult> results;

        private AppleSearch() {}
    }

    public static class AppleSearchResult {
        @SerializedName("trackId")
        public Long trackId;

        @SerializedName("trackName")
        public String trackName;

        @SerializedName("artistName")
        public String artistName;

        /**
         * Reads the "artworkUrl60" key; AppleSongMetadata later rewrites its size part.
         */
        @SerializedName("artworkUrl60")
        public String artwork;

        @SerializedName("previewUrl")
        public String previewUrl;

        private AppleSearchResult() {}
    }

    public interface AppleApiService {

        /**
         * The limit is part of the path, so country "us" and limit 25 give
         * "us/rss/topsongs/limit=25/json" relative to BASE_URL.
         */
        @GET("{country}/rss/topsongs/limit={limit}/json")
        ListenableFuture<AppleChart> getCharts(
                @Path("country") String country,
                @Path("limit") Long limit);

        @GET("{country}/rss/topsongs/limit={limit}/genre={genre}/json")
        ListenableFuture<AppleChart> getChartsForGenre(
                @Path("country") String country,
                @Path("genre") String genre,
                @Path("limit") Long limit);

        /**
         * The fixed query asks for one music track, yet getSongInfo still checks the result list.
         */
        @GET("search?media=music&entity=musicTrack&limit=1")
        ListenableFuture<AppleSearch> search(@Query("term") String term,
                                             @Query("country") String country);

        /**
         * An overload of search that looks a track up by ID, with the country as a path segment
         * instead of a query parameter.
         */
        @GET("{country}/lookup")
        ListenableFuture<AppleSearch> search(@Path("country") String country,
                                             @Query("id") Long id);
    }

    /**
     * Used to pull information about a given song.
     * <p>
     * Only the first element returned by the API is used.
     *
     * @param track Song name and artist to search for
     * @param countryCode Local country code, to get info in the targeted market
     * @return null on invalid values received or no song found. A valid song metadata otherwise.
     */
    public static AppleSongMetadata getSongInfo(String track, String countryCode) {
        try {
            // get() blocks the calling thread until the response arrives or 30 seconds pass; a
            // timeout throws TimeoutException.
            AppleSearch response = sAppleService.search(track, countryCode)
                    .get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);

            if (response != null && response.results != null && !response.results.isEmpty()) {

                AppleSearchResult firstResult = response.results.get(0);

                // countryCode is the caller's argument, so a null country always makes this check
                // fail and the method return null.
                if (isSongInfoValid(firstResult, firstResult.artwork, countryCode)) {

                    // The constructor replaces the first size part: "…/60x60bb.jpg" matches
                    // "60x60b" and becomes "…/400x400bb.jpg". trackId is unboxed here, which is
                    // safe only because the check above rejected null.
                    return new AppleSongMetadata(firstResult.trackId,
                            firstResult.trackName, firstResult.artistName,
                            firstResult.artwork, countryCode, firstResult.previewUrl);
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            // These three failures are printed and fall through to the null return; other runtime
            // exceptions are not caught here.
            e.printStackTrace();
        }

        // Reached for an empty or null response, an incomplete first result, or a caught failure.
        return null;
    }

    private static boolean isSongInfoValid(AppleSearchResult result, String artworkUrl, String countryCode) {
        // Requires all six values non-null; trackId must pass this check because it is unboxed to
        // long afterwards.
        return result.trackId != null && result.trackName != null && result.artistName != null && artworkUrl != null && countryCode != null && result.previewUrl != null;
    }
}
