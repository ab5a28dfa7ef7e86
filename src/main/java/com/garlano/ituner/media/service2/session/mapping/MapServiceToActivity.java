/*
 * Wraps MapCommon for the service-to-activity direction and pulls the track fields and duration
 * back out of the metadata the service publishes. Each reader accepts null metadata and returns
 * null, or -1 for the duration.
 */
package com.garlano.ituner.media.service2.session.mapping;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import com.garlano.ituner.media.service2.session.MusicMetadata;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;

// Convenience methods that employ Map* to exchange data between the MediaService and the Activity
public class MapServiceToActivity {

    public static MediaMetadataCompat toMetadata(Context context, Playable playable, long duration, MusicMetadata musicMetadata) {
        return MapCommon.toMetadata(context, playable, duration, musicMetadata);
    }

    public static Playable toPlayable(MediaMetadataCompat mediaMetadataCompat, DaoSession daoSession) {
        return mediaMetadataCompat != null ? MapCommon.toPlayable(mediaMetadataCompat.getBundle(), daoSession) : null;
    }

    public static MusicMetadata toMusicMetadata(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return null;
        }

        // Any of these may be null, since toMetadata writes the track keys only when it is given a
        // MusicMetadata.
        String musicArtist = metadata.getString("EXTRA_MUSIC_ARTIST");
        String musicSong = metadata.getString("EXTRA_MUSIC_SONG");
        String albumCoverUrl = metadata.getString("EXTRA_MUSIC_ALBUM_COVER");
        String rawMetadata = metadata.getString("EXTRA_MUSIC_RAW_METADATA");

        return new MusicMetadata(musicArtist, musicSong, albumCoverUrl, rawMetadata);
    }

    public static long toDuration(MediaMetadataCompat metadata) {
        if (metadata == null) {
            return -1;
        }

        // -1 marks absent metadata, while 0 marks metadata with no duration key, such as a
        // radio's; an episode sent from the activity carries -1.
        return metadata.getBundle().getLong("EXTRA_OBJECT_DURATION", 0);
    }
}
