/*
 * Wraps a user-selected item as a navigation entry, tagged with the list it came from, such as
 * favorites or recents, and an optional timestamp. Display calls go to the wrapped item and fall
 * back to empty text, empty URLs or rank 0 when it is null. Identity depends on the type and the
 * item together, through getUniqueId and equals. delete removes the item from the list its type
 * names, using the application's database session.
 */
package com.garlano.ituner.navigation.entities;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.nio.charset.Charset;
import java.util.Locale;

public class FavoriteEntityItem implements NavigationEntityItem {

    private static final long serialVersionUID = 2040322106316298339L;

    public static final String TYPE_FAVORITES = "FAVORITES";
    public static final String TYPE_RECENTS = "RECENTS";
    public static final String TYPE_NEAR_ME = "NEAR_ME";
    public static final String TYPE_POPULAR_REGIONALS = "REGIONAL_APP_COUNTRY_TOP";
    public static final String TYPE_POPULAR_MYTUNER = "COUNTRY_TOP";
    public static final String BUNDLE_LIST_TYPE_ARG = "ListType";

    private final UserSelectable mItem;
    private final String mType;
    private final long mTimestamp;

    @SuppressWarnings("WeakerAccess")
    public FavoriteEntityItem(UserSelectable item, String type, long timestamp) {
        mItem = item;
        mType = type;
        mTimestamp = timestamp;
    }

    /**
     * Entries built this way get timestamp 0.
     */
    public FavoriteEntityItem(UserSelectable item, String type) {
        this(item, type, 0L);
    }

    @SuppressLint("DefaultLocale")
    public long getUniqueId() {
        if (mType != null && mItem != null) {
            // For example FAVORITES:<item's full class name>:42 for object id 42; hashing it with
            // MD5 and taking asLong keeps the first eight bytes of the digest, so the same item
            // under favorites and under recents gets different ids.
            final String uniqueString = String.format(Locale.US, "%s:%s:%d", mType, mItem.getClass().getName(), mItem.getObjectId());
            final HashFunction hashFunction = Hashing.md5();
            return hashFunction.hashString(uniqueString, Charset.defaultCharset()).asLong();
        }
        // Without both a type and an item, the id falls back to hashCode(), which this class does
        // not override, so it differs per instance.
        return hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FavoriteEntityItem)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        FavoriteEntityItem other = (FavoriteEntityItem) obj;
        // The timestamp is ignored, so two recents entries for the same item at different times
        // are equal; an entry with a null type or item equals only itself.
        return (mType != null && mType.equals(other.mType) && mItem != null && mItem.equals(other.mItem));
    }

    @Override
    public CharSequence getTitle(Context context) {
        if (mItem != null) {
            return mItem.getTitle(context);
        } else {
            return "";
        }
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        if (mItem != null) {
            return mItem.getSubTitle(context);
        } else {
            return "";
        }
    }

    @Override
    public String getSearchString() {
        // Passes no context to getTitle, so the search text is whatever the wrapped item returns
        // for a null context, or empty when there is no item.
        return getTitle(null).toString();
    }

    @Override
    public String getImageURL(boolean bLarge) {
        if (mItem != null) {
            return mItem.getImageURL(bLarge);
        } else {
            return "";
        }
    }

    @Override
    public String getImageURL(boolean bLarge, int maxSize) {
        if (mItem != null) {
            return mItem.getImageURL(bLarge, maxSize);
        } else {
            return "";
        }
    }

    @Override
    public long getRank() {
        if(mItem != null)
            return mItem.getRank();
        else
            return 0;
    }

    @Override
    public long getObjectId() {
        return mItem.getObjectId();
    }

    public UserSelectable getItem() {
        return mItem;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getType() {
        return mType;
    }

    public void delete(Context context) {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // Only favorites and recents are removed; the other list types leave storage untouched.
        switch (mType) {
            case FavoriteEntityItem.TYPE_FAVORITES:
                UserSelectedEntity.deleteFavoriteAndSync(context, daoSession, mItem);
                break;
            case FavoriteEntityItem.TYPE_RECENTS:
                UserSelectedEntity.removeRecent(context, daoSession, mItem);
                break;
            //default unimplemented
        }
    }
}
