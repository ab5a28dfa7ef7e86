/*
 * Builds the command bundle the activity side sends to the media service, and reads it back. The
 * playable is encoded through MapCommon's metadata with an unknown duration and no track info, and
 * the statistics source travels beside it under its own string key.
 */
package com.garlano.ituner.media.service2.session.mapping;

import android.content.Context;
import android.os.Bundle;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;

// Convenience methods that employ Map* to exchange data between the Activity and the MediaService
public class MapActivityToService {

    private static final long OBJECT_DURATION_UNKNOWN = -1L;

    private MapActivityToService() {
        // Utility class, do not instantiate
    }

    public static String toStatisticsOpenSource(Bundle bundle) {
        return bundle.containsKey("EXTRA_STATISTICS_OPEN_SOURCE")
                ? bundle.getString("EXTRA_STATISTICS_OPEN_SOURCE")
                : null;
    }

    public static Playable toPlayable(Bundle bundle, DaoSession daoSession) {
        return MapCommon.toPlayable(bundle, daoSession);
    }

    public static Bundle toCommandBundle(Context context, Playable playable, String statisticsOpenSource) {

        // For a podcast episode this writes -1 as the duration; a radio gets no duration key at
        // all.
        Bundle bundle = MapCommon.toMetadata(context, playable, OBJECT_DURATION_UNKNOWN, null)
                .getBundle();

        bundle.putString("EXTRA_STATISTICS_OPEN_SOURCE", statisticsOpenSource);

        return bundle;
    }
}
