/*
 * Holds podcast fields in immutable, serializable form, apart from the database row, and maps them
 * to and from the greenDAO podcast entity. Static helpers load, delete and upsert by id through a
 * DaoSession. The UserSelectable methods supply the title, the artist as subtitle, a resized
 * artwork URL and a media id.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOPodcast;
import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity;

import java.util.Locale;

public class Podcast implements NavigationEntityItem, UserSelectable, java.io.Serializable {

    private final long id;
    private final String name;
    private final String artistName;
    private final String description;
    private final String artworkUrl;

    public Podcast(long id,
            @NonNull String name,
            @Nullable String description,
            @NonNull String artistName,
            @NonNull String artworkUrl) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.artistName = artistName;
        this.artworkUrl = artworkUrl;
    }

    /**
     * Maps the row's artist to artistName and its image_url to artworkUrl.
     */
    private Podcast(GDAOPodcast podcast) {
        this(podcast.getId(), podcast.getName(), podcast.getDescription(), podcast.getArtist(),
                podcast.getImage_url());
    }

    /**
     * Builds a new entity with the same id, so insertOrReplace overwrites any stored row with that
     * key.
     */
    private GDAOPodcast convertToDb() {
        return new GDAOPodcast(id, name, artistName, description, artworkUrl);
    }

    public long getId() {
        return id;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NonNull
    public String getArtist() {
        return artistName;
    }

    @NonNull
    public String getArtworkUrl() {
        return artworkUrl;
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @NonNull
    @Override
    public String getTitle() {
        return getName();
    }

    @NonNull
    @Override
    public String getSubTitle(@Nullable UserLocation userLocation) {
        return getArtist();
    }

    @NonNull
    @Override
    public String getImageURL() {
        // Rewrites every size token matching SIZE_REGEX to 400x400b, e.g. ".../60x60b.jpg" becomes
        // ".../400x400b.jpg". A URL with no such token passes through unchanged.
        String size = String.format(Locale.US, SIZE_TARGET_FORMAT, 400);
        return artworkUrl != null
                ? artworkUrl.replaceAll(SIZE_REGEX, size)
                : "";
    }

    @NonNull
    @Override
    public UserSelectedEntity.MediaType getSelectedEntityType() {
        return UserSelectedEntity.MediaType.PODCAST;
    }

    @Nullable
    public static Podcast get(DaoSession daoSession, long podcastId) {
        GDAOPodcast podcast = daoSession.getGDAOPodcastDao().loadByRowId(podcastId);
        return podcast != null ? new Podcast(podcast) : null;
    }

    public static void delete(DaoSession daoSession, long podcastId) {
        daoSession.getGDAOPodcastDao().deleteByKey(podcastId);
    }

    /**
     * A null podcast is ignored rather than written.
     */
    public static void insertOrReplace(DaoSession daoSession, Podcast podcast) {
        if (podcast != null) {
            daoSession.getGDAOPodcastDao().insertOrReplace(podcast.convertToDb());
        }
    }

    @Override
    public int hashCode() {
        // The hash depends only on the id.
        return ((Long) id).hashCode();
    }

    @NonNull
    @Override
    public String getMediaID() {
        // Prefixes the id with the type, e.g. id 42 gives "Podcast:42", keeping it apart from the
        // "Radio:" media ids.
        return "Podcast:" + getObjectId();
    }

    /**
     * Matches width x height followed by b, e.g. 100x100b; the target format repeats one number
     * for both sides.
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";
}
