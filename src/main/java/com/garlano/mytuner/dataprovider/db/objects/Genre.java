/*
 * Wraps a greenDAO genre row as a navigation item and offers static lookups over the genre,
 * radio-genre link and radio tables. Each lookup runs a greenDAO query and passes the rows through
 * convertList, which turns them into Genre wrappers. The country and radio lookups build their
 * join queries once, keep them in static fields, and then set fresh parameters on a per-thread
 * copy for every call. The cached queries are built from the session passed on the first call.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;

import org.greenrobot.greendao.query.CountQuery;
import org.greenrobot.greendao.query.Join;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Genre implements NavigationEntityItem {
    /**
     * Backing greenDAO row; every getter and setter reads or writes it directly.
     */
    private final GDAOGenre mDbGenre;
    private Genre(GDAOGenre dbGenre) {
        mDbGenre = dbGenre;
    }

    public long getId() {
        return mDbGenre.getId();
    }
    public void setId(long id) {
        mDbGenre.setId(id);
    }
    public String getName() {return mDbGenre.getName();}
    public void setName(String name) {
        mDbGenre.setName(name);
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public long getRank() {
        // Genres carry no rank, so every genre reports 0.
        return 0;
    }

    @Override
    public String getImageURL(boolean loading) {
        return null;
    }

    @Override
    public String getImageURL(boolean loading, int index) {
        // The index is ignored, and the one-argument form always returns null here.
        return getImageURL(loading);
    }


    //// Query Buidings ////
    ////////////////////////

    private static List<Genre> convertList(List<GDAOGenre> dbGenres) {
        // A null row list maps to null rather than an empty list.
        if (dbGenres == null) {
            return null;
        }

        List<Genre> ret = new ArrayList<>();

        for (GDAOGenre dbGenre : dbGenres) {
            // Null rows are skipped, so a list like [a, null, b] gives two genres.
            if (dbGenre != null) {
                ret.add(new Genre(dbGenre));
            }
        }

        return ret;
    }

    public static Genre get(DaoSession session, long id) {
        QueryBuilder<GDAOGenre> qb = session.getGDAOGenreDao().queryBuilder();
        qb.where(GDAOGenreDao.Properties.Id.eq(id));
        // Returns null when no genre has this id.
        GDAOGenre dbGenre = qb.unique();

        if (dbGenre != null) {
            return new Genre(dbGenre);
        }

        return null;
    }

    public static List<Genre> getAll(DaoSession session) {
        QueryBuilder<GDAOGenre> qb = session.getGDAOGenreDao().queryBuilder();
        // Sorted by name so callers get an alphabetical list.
        qb.orderAsc(GDAOGenreDao.Properties.Name);
        return convertList(qb.list());
    }

    /**
     * Cached compiled queries, built on first use and shared by all later calls and threads.
     */
    private static Query<GDAOGenre> sGetAllWithRadiosForCountryQuery;
    private static CountQuery<GDAORadioGenre> sCountGenresWithRadiosForCountryQuery;
    public static List<Genre> getAllWithRadiosForCountry(DaoSession session, long countryId) {
        if (sGetAllWithRadiosForCountryQuery == null) {
            // Distinct keeps a genre that is linked to several matching radios from appearing more
            // than once.
            QueryBuilder<GDAOGenre> qb = session.getGDAOGenreDao().queryBuilder().distinct();
            qb.orderAsc(GDAOGenreDao.Properties.Name);
            Join join_rg = qb.join(GDAOGenreDao.Properties.Id, GDAORadioGenre.class,GDAORadioGenreDao.Properties.Genre);
            Join join_r = qb.join(join_rg, GDAORadioGenreDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            // The conditions are numbered in order, so parameter 0 is the country id and parameter
            // 1 is the hidden flag.
            join_r.where(GDAORadioDao.Properties.Country.eq(countryId),
                    GDAORadioDao.Properties.Hidden.eq(false));
            sGetAllWithRadiosForCountryQuery = qb.build();
        }

        // The cached query still holds the first caller's country, so both parameters are set
        // again on this thread's copy before listing.
        sGetAllWithRadiosForCountryQuery.forCurrentThread().setParameter(0, countryId);
        sGetAllWithRadiosForCountryQuery.forCurrentThread().setParameter(1, false);


        return convertList(sGetAllWithRadiosForCountryQuery.forCurrentThread().list());
    }


    public static long countAllWithRadiosForCountry(DaoSession session, long countryId) {
        if (sCountGenresWithRadiosForCountryQuery == null) {
            QueryBuilder<GDAORadioGenre> qb = session.getGDAORadioGenreDao().queryBuilder();
            // Joins each radio-genre link to its radio and filters on the radio's country and on
            // the radio not being hidden.
            Join<GDAORadioGenre, GDAORadio> join_r = qb.join(GDAORadioGenreDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            join_r.where(GDAORadioDao.Properties.Country.eq(countryId),
                    GDAORadioDao.Properties.Hidden.eq(false));
            sCountGenresWithRadiosForCountryQuery = qb.buildCount();
        }

        sCountGenresWithRadiosForCountryQuery.forCurrentThread().setParameter(0, countryId);
        sCountGenresWithRadiosForCountryQuery.forCurrentThread().setParameter(1, false);

        // Counts matching link rows, not distinct genres, so one genre linked to two visible
        // radios in the country adds 2.
        return sCountGenresWithRadiosForCountryQuery.forCurrentThread().count();
    }


    private static Query<GDAOGenre> sGetAllForRadioQuery;
    public static List<Genre> getAllForRadio(DaoSession session, long radioId) {
        if (sGetAllForRadioQuery == null) {
            QueryBuilder<GDAOGenre> qb = session.getGDAOGenreDao().queryBuilder().distinct();
            qb.orderAsc(GDAOGenreDao.Properties.Name);
            Join join_rg = qb.join(
                    GDAOGenreDao.Properties.Id,
                    GDAORadioGenre.class,
                    GDAORadioGenreDao.Properties.Genre);
            Join join_r = qb.join(
                    join_rg,
                    GDAORadioGenreDao.Properties.Radio,
                    GDAORadio.class,
                    GDAORadioDao.Properties.Id);
            join_r.where(GDAORadioDao.Properties.Id.eq(radioId));
            sGetAllForRadioQuery = qb.build();
        }

        sGetAllForRadioQuery.forCurrentThread().setParameter(0, radioId);

        return convertList(sGetAllForRadioQuery.forCurrentThread().list());
    }
}
