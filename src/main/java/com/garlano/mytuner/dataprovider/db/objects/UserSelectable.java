/*
 * Narrows NavigationEntityItem for pickable items to non-null title, subtitle and image getters,
 * and adds the media type and media id. Its defaults route the navigation's context-taking getters
 * to these, passing no location for the subtitle.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlano.mytuner.dataprovider.db.objects.userdata.UserSelectedEntity;

/**
 * Something the user can pick, keep as a favorite or find in the recents: a radio, a podcast or a
 * podcast episode.
 */
public interface UserSelectable extends NavigationEntityItem {
    @NonNull
    String getTitle();

    @NonNull
    String getSubTitle(@Nullable UserLocation userLocation);

    @NonNull
    String getImageURL();

    @NonNull
    UserSelectedEntity.MediaType getSelectedEntityType();

    /** "Radio:<id>", "Podcast:<id>" or "PodcastEpisode:<id>/Podcast:<podcast id>". */
    @NonNull
    String getMediaID();

    @Override
    default CharSequence getTitle(Context context) {
        return getTitle();
    }

    @Override
    default CharSequence getSubTitle(Context context) {
        // The cast selects the UserLocation overload; a bare null would be ambiguous between the
        // two getSubTitle methods.
        return getSubTitle((UserLocation) null);
    }

    @Override
    default String getImageURL(boolean loading) {
        return getImageURL();
    }
}
