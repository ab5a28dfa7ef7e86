package com.garlano.mytuner.dataprovider.api;

import java.util.Locale;

/**
 * Class for information about a given song retrieved from Apple's iTunes Search API
 * <p>
 * <a href="https://www.apple.com/itunes/affiliates/resources/documentation/itunes-store-web-service-search-api.html#searching">API Reference</a>
 * <p>
 * Not all fields are present. For more detail, see JSON decoding on {@link AppleSongsAPI}
 */
public class AppleSongMetadata {

    // url returned by API is low res
    public static final int DEFAULT_ARTWORK_SIZE_PX = 400;
    /**
     * Matches size segments such as 60x60b in the artwork url; replaceAll rewrites every match,
     * not only the first.
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    /**
     * Both numbers reuse argument 1, so a size of 400 yields 400x400b.
     */
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

    private final long trackId;
    private final String trackName;
    private final String artist;
    private final String artworkUrl;
    private final String countryCode;
    private final String previewUrl;

    /**
     * Shared placeholder with trackId 0 and empty strings; its artworkUrl stays empty because an
     * empty url has no size part to replace.
     */
    public static final AppleSongMetadata EMPTY = new AppleSongMetadata(0, "", "", "", "", "");

    public AppleSongMetadata(long trackId,
                             String trackName,
                             String artist,
                             String artworkUrl,
                             String countryCode,
                             String previewUrl) {
        this.trackId = trackId;
        this.trackName = trackName;
        this.artist = artist;
        // Stored already resized, so getArtworkUrl never returns the raw API url; for example
        // 60x60b becomes 400x400b.
        this.artworkUrl = calculateArtworkUrl(artworkUrl, DEFAULT_ARTWORK_SIZE_PX);
        this.countryCode = countryCode;
        this.previewUrl = previewUrl;
    }

    public long getTrackId() {
        return trackId;
    }

    public String getTrackName() {
        return trackName;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtworkUrl() {
        return artworkUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    /**
     * Modifies the artwork url by replacing the default artwork size by another one. If the
     * provided url has no size part, this will return the url unmodified; a null url gives
     * an empty string.
     *
     * @param url original url as given by the iTunes Search API
     * @param px target size in pixels
     * @return modified url
     */
    private static String calculateArtworkUrl(String url, int px) {
        // Locale.US keeps the digits ASCII regardless of the device locale, so the url stays
        // valid.
        String sizeTarget = String.format(Locale.US, SIZE_TARGET_FORMAT, px);
        return (url != null ? url.replaceAll(SIZE_REGEX, sizeTarget) : "");
    }
}
