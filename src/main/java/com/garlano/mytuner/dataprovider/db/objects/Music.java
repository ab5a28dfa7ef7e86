/*
 * Wraps one GreenDAO GDAOTop row as a playable music track that plays from a stream URL. Static
 * helpers load, save and delete rows through a DaoSession, and each getter and setter reads or
 * writes the wrapped row, so edits reach the database only through insertOrReplace. Image URLs are
 * resized by rewriting their size segment, and the stream URL is offered as a one-entry stream
 * list.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOTop;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Music extends Playable {

    /**
     * Matches a "<w>x<h>b" segment such as "100x100b".
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    /**
     * Argument 1 is used twice, so a size of 300 becomes "300x300b".
     */
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

    /**
     * A null list gives null, and null rows are skipped, so the result can be shorter than the
     * input.
     */
    private static List<Music> convertList(List<GDAOTop> dbTopList) {
        if (dbTopList == null) {
            return null;
        }

        List<Music> tunerTopList = new ArrayList<>();
        for (GDAOTop dbTop : dbTopList) {
            if (dbTop != null) {
                tunerTopList.add(new Music(dbTop));
            }
        }

        return tunerTopList;
    }

    public static void delete(DaoSession daoSession, long key) {
        daoSession.getGDAOTopDao().deleteByKey(key);
    }

    /**
     * Looks the row up by row id and gives null when no row matches.
     */
    public static Music get(DaoSession daoSession, long key) {
        GDAOTop dbTop = daoSession.getGDAOTopDao().loadByRowId(key);
        return dbTop != null ? new Music(dbTop) : null;
    }

    /**
     * Writes the wrapped row, replacing any row that has the same key.
     */
    public static void insertOrReplace(DaoSession daoSession, Music music) {
        if (music.mDbTop != null) {
            daoSession.getGDAOTopDao().insertOrReplace(music.mDbTop);
        }
    }

    /**
     * Backing row that every accessor reads and writes.
     */
    private final GDAOTop mDbTop;

    public Music() {
        mDbTop = new GDAOTop();
    }

    private Music(GDAOTop dbTop) {
        mDbTop = dbTop;
    }

    public String getArtist() {
        return mDbTop.getArtist();
    }

    public String getCountryCode() {
        return mDbTop.getCountry_code();
    }

    public Long getId() { // No I'm not kidding, GreenDAO returns an object and we have to play along
        return mDbTop.getId();
    }

    public String getImage() {
        return mDbTop != null ? mDbTop.getImage_url() : null;
    }

    @Override
    public String getImageURL(boolean canUseFauxUrl) {
        // Uses 400 as the default size.
        return getImageURL(canUseFauxUrl, 400);
    }

    @Override
    public String getImageURL(boolean canUseFauxUrl, int sizeInDp) {
        String img = getImage();

        // Replace the "<w>x<h>b" size segment of the image URL with the requested square size
        String targetSize = String.format(Locale.US, SIZE_TARGET_FORMAT, sizeInDp);
        // Every match is replaced, so an image URL holding "100x100b" asked for at 300 holds
        // "300x300b". A null image gives "" and canUseFauxUrl is not read.
        return img != null ? img.replaceAll(SIZE_REGEX, targetSize) : "";
    }

    public String getName() {
        return mDbTop.getName();
    }

    @Override
    public long getObjectId() {
        // The id must be set first, since unboxing a null Long throws NullPointerException.
        return getId();
    }

    @Override
    public String getSearchString() {
        // Name and artist are joined by a space, and a null part prints as "null".
        return String.format("%s %s", getName(), getArtist());
    }

    public String getStreamUrl() {
        return mDbTop.getStream_url();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return getArtist();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    /**
     * There is no local file, so the descriptor is null and its offset and length are -1.
     */
    @Override
    public FileDescriptor getFileDescriptor() {
        return null;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    @Override
    public long getFileDescriptorOffset() {
        return -1;
    }

    @Override
    public Music getMusic() {
        return this;
    }

    @Override
    public int getPlayerTypeFlags() {
        return 1;
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public int getSelectedEntityType() {
        return 2;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        List<StreamWrapper> ret = new ArrayList<>();
        // Always one stream, built from the stored stream URL.
        ret.add(new StreamWrapper(new URLWrapper(mDbTop.getStream_url())));
        return ret;
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    /**
     * Two tracks match when both name and artist are equal. A null name or artist on this track
     * always gives false.
     */
    public boolean isTheSameMusic(Music otherMusic) {
        if (otherMusic == null) {
            return false;
        }

        String artistName = getArtist();
        String musicName = getName();

        return artistName != null && musicName != null
                && artistName.equals(otherMusic.getArtist())
                && musicName.equals(otherMusic.getName());
    }

    public void setArtist(String artist) {
        mDbTop.setArtist(artist);
    }

    public void setCountryCode(String countryCode) {
        mDbTop.setCountry_code(countryCode);
    }

    public void setId(Long id) {
        mDbTop.setId(id);
    }

    public void setImageUrl(String imageUrl) {
        mDbTop.setImage_url(imageUrl);
    }

    public void setName(String name) {
        mDbTop.setName(name);
    }

    public void setStreamUrl(String streamUrl) {
        mDbTop.setStream_url(streamUrl);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());
        sb.append(" - ");
        sb.append(getObjectId());

        sb.append(" (");
        // Passes a null Context, which these overrides never use. Name and artist must be set, or
        // toString() throws.
        sb.append(getTitle(null).toString());
        sb.append(" - ");
        sb.append(getSubTitle(null).toString());
        sb.append(")");

        return sb.toString();
    }

}
