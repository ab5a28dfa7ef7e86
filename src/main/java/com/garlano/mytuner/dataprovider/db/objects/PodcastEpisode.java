/*
 * Wraps one API podcast episode as a Playable. The constructor copies the fields it needs, taking
 * the podcast id and artwork URL from the caller rather than from the API episode. The getters
 * turn these into the list title, a localized date subtitle, the artwork URL and a media id.
 * Playback uses a single stream built from the media URL and marked as not coming from the
 * catalog.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * One episode of a podcast as the API lists it; it plays its media URL and can be sought.
 */
public class PodcastEpisode extends Playable {
    private final long episodeId;
    private final long podcastId;
    private final String title;
    private final String mediaUrl;
    private final String artworkUrl;
    /**
     * Seconds since the epoch; getSubTitle multiplies by 1000 for Date, so 86400 becomes 86400000
     * ms, one day after the epoch.
     */
    private final long parsedDateSeconds;
    public final long mRanking;

    public PodcastEpisode(APIResponse.APIPodcastEpisode apiEpisode, long podcastId, String artworkUrl) {
        this.episodeId = apiEpisode.getId();
        this.podcastId = podcastId;
        this.title = apiEpisode.getTitle();
        this.mediaUrl = apiEpisode.getMediaUrl();
        this.artworkUrl = artworkUrl;
        this.parsedDateSeconds = apiEpisode.getParsedDateSeconds();
        this.mRanking = apiEpisode.getRanking();
    }

    public long getEpisodeId() {
        return episodeId;
    }

    public long getPodcastId() {
        return podcastId;
    }

    @Override
    public long getObjectId() {
        return episodeId;
    }

    @Override
    public long getRank() {
        return mRanking;
    }

    @NonNull
    @Override
    public String getTitle() {
        // A null API title shows as empty text, keeping the @NonNull contract.
        return title != null ? title : "";
    }

    /** The episode's publication date. */
    @NonNull
    @Override
    public String getSubTitle(@Nullable UserLocation userLocation) {
        // The location is ignored; the date uses the default locale's medium style and the default
        // time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(parsedDateSeconds * 1000L));
    }

    @NonNull
    @Override
    public String getImageURL() {
        return artworkUrl != null ? artworkUrl : "";
    }

    @NonNull
    @Override
    public UserSelectedEntity.MediaType getSelectedEntityType() {
        return UserSelectedEntity.MediaType.PODCAST;
    }

    @NonNull
    @Override
    public String getMediaID() {
        // Example: episode 12 of podcast 7 gives "PodcastEpisode:12/Podcast:7".
        return "PodcastEpisode:" + episodeId + "/Podcast:" + podcastId;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        // The one-argument StreamWrapper sets streamId to -1. A new wrapper is built on every
        // call, so each caller gets its URL unresolved and its dates unset.
        return Collections.singletonList(new StreamWrapper(new URLWrapper(mediaUrl)));
    }

    @Override
    public boolean isSeekable() {
        return true;
    }
}
