/*
 * Defines what the navigation lists read from an item: an object id plus an optional title,
 * subtitle, rank and image URL, each with a default. The indexed image getter falls back to the
 * plain one.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

/**
 * An item the navigation lists show. Only the id is required; the list texts, image and rank
 * default to none, and selectable items fill them from their own title, subtitle and image.
 */
public interface NavigationEntityItem {
    long getObjectId();

    default CharSequence getTitle(Context context) {
        return null;
    }

    default CharSequence getSubTitle(Context context) {
        return null;
    }

    default long getRank() {
        return 0;
    }

    default String getImageURL(boolean loading) {
        return null;
    }

    default String getImageURL(boolean loading, int index) {
        return getImageURL(loading);
    }

    /** The text a list filter matches against. */
    default String getSearchString() {
        // Passes a null context, so implementations of getTitle(Context) must accept null; a null
        // title gives an empty search string.
        CharSequence title = getTitle(null);
        return title != null ? title.toString() : "";
    }
}
