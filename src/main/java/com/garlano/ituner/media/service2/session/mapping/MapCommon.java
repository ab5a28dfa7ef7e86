/*
 * Converts between a playable and the metadata or bundle form that the activity and the media
 * service share. toMetadata writes the object id and the simple class name so that toPlayable can
 * reload the same object. For episodes it adds the podcast id and duration, then optional track
 * fields and the standard title, artist and art keys. toPlayable reads the id and class name back
 * and dispatches on the class name to the database session or the podcast repository.
 */
package com.garlano.ituner.media.service2.session.mapping;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import com.garlano.ituner.media.service2.session.MusicMetadata;
import com.garlano.ituner.repositories.PodcastsRepository;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

public class MapCommon {

    public static MediaMetadataCompat toMetadata(Context context, Playable playable, long duration, MusicMetadata musicMetadata) {
        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();

        // Media identification
        builder.putLong("EXTRA_OBJECT_ID", playable.getObjectId());
        // The simple class name is the type tag, and loadPlayableFromDao matches it only against
        // Radio and PodcastEpisode, so any other class, a subclass of either included, maps back
        // to null.
        builder.putString("EXTRA_OBJECT_TYPE", playable.getClass().getSimpleName());

        // Media lookup
        if (playable instanceof PodcastEpisode) {
            PodcastEpisode episode = (PodcastEpisode) playable;
            // Episodes are looked up by episode id and podcast id together, so the podcast id has
            // to travel with them.
            builder.putLong("EXTRA_PODCAST_ID", episode.getPodcastId());

            // Only podcast has a defined duration
            builder.putLong("EXTRA_OBJECT_DURATION", duration);
        }

        // Current track info
        if (musicMetadata != null) {
            // Save data from current metadata
            builder.putString("EXTRA_MUSIC_ARTIST", musicMetadata.getArtist());
            builder.putString("EXTRA_MUSIC_SONG", musicMetadata.getSong());
            builder.putString("EXTRA_MUSIC_ALBUM_COVER", musicMetadata.getAlbumCoverUrl());
            builder.putString("EXTRA_MUSIC_RAW_METADATA", musicMetadata.getRawMetadata());
        }

        // Display options
        if (playable instanceof PodcastEpisode) {
            PodcastEpisode episode = (PodcastEpisode) playable;
            // The podcast name becomes the artist line; if the podcast is not stored locally, the
            // artist is an empty string rather than absent.
            Podcast podcast = PodcastsRepository.INSTANCE.getLocalPodcast(episode.getPodcastId());
            String podcastTitle = podcast != null ? podcast.getName() : "";

            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, playable.getTitle(context));
            builder.putText(MediaMetadataCompat.METADATA_KEY_ARTIST, podcastTitle);
            builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playable.getImageURL(true));
        } else {
            builder.putText(MediaMetadataCompat.METADATA_KEY_TITLE, playable.getTitle(context));
            builder.putText(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playable.getImageURL(true));
        }

        return builder.build();
    }

    public static Playable toPlayable(Bundle bundle, DaoSession daoSession) {
        // A missing id reads as 0; only a missing type name is treated as meaning no playable.
        long objectId = bundle.getLong("EXTRA_OBJECT_ID");

        String objectClassName = bundle.getString("EXTRA_OBJECT_TYPE");
        if (objectClassName == null) {
            return null;
        }

        return loadPlayableFromDao(objectId, objectClassName, bundle, daoSession);
    }

    private static Playable loadPlayableFromDao(long objectId, String objectClassName, Bundle extras, DaoSession daoSession) {
        if (objectClassName.equals(Radio.class.getSimpleName())) {
            return Radio.get(daoSession, objectId);
        }

        if (objectClassName.equals(PodcastEpisode.class.getSimpleName())) {
            if (extras == null) {
                return null;
            }

            long podcastId = extras.getLong("EXTRA_PODCAST_ID");
            return PodcastsRepository.INSTANCE.getLocalEpisode(objectId, podcastId);
        }

        // Unrecognised type names return null instead of throwing.
        return null;
    }
}
