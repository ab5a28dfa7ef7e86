package com.tordato.countryradios.base.adapters;

import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;

import java.util.Comparator;

public final class TimestampComparator implements Comparator<Object> {
    public final boolean isOrderAsc;

    public TimestampComparator(boolean isOrderAsc) {
        this.isOrderAsc = isOrderAsc;
    }

    /**
     * Favourites are compared by timestamp and podcast episodes by mRanking; mixed or other pairs
     * compare as equal.
     */
    @Override
    public int compare(Object obj1, Object obj2) {
        if (obj1 instanceof FavoriteEntityItem && obj2 instanceof FavoriteEntityItem) {
            final long ts1 = ((FavoriteEntityItem) obj1).getTimestamp();
            final long ts2 = ((FavoriteEntityItem) obj2).getTimestamp();
            // ts2 - ts1 puts later timestamps first when isOrderAsc is true; the long values
            // are compared directly, so the sign holds for any gap.
            return Long.compare(ts2, ts1) * (isOrderAsc ? 1 : -1);
        } else if (obj1 instanceof PodcastEpisode && obj2 instanceof PodcastEpisode) {
            final long ts1 = ((PodcastEpisode) obj1).mRanking;
            final long ts2 = ((PodcastEpisode) obj2).mRanking;
            return (int) ((ts2 - ts1) * (isOrderAsc ? 1 : -1));
        }
        return 0;
    }
}
