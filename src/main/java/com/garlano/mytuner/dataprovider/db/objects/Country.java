/*
 * Wraps a greenDAO country row and offers static lookups by row id, by code, by nearest user
 * location, and a list of the countries marked for display. Each single lookup returns null when
 * nothing matches. The closest-country lookup delegates to City.getClosest and takes that city's
 * country.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountryDao;

import java.util.ArrayList;
import java.util.List;

public class Country implements NavigationEntityItem {
    private final GDAOCountry mDbCountry;

    public Country(GDAOCountry country) {
        mDbCountry = country;
    }

    public long getId() {
        return mDbCountry.getId();
    }

    public String getName() {
        return mDbCountry.getName();
    }

    public String getFlagUrl() {
        return mDbCountry.getFlag_url();
    }

    public String getCode() {
        return mDbCountry.getCode();
    }

    /**
     * Reports the row's show-in-list flag, the same flag that getAll filters on.
     */
    public boolean getEnabled() {
        return mDbCountry.getShow_in_list();
    }

    public boolean getUseStates() {
        return mDbCountry.getUse_states();
    }

    /**
     * Builds a resource-style path from the country code, e.g. code "fr" gives
     * "drawable/country_fr".
     */
    @NonNull
    public String getLocalFlagUrl() {
        return "drawable/" + String.format("country_%s", getCode());
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    /**
     * Returns null for a null list and skips null elements, so the result can be shorter than the
     * input.
     */
    private static List<Country> convertList(List<GDAOCountry> toConvertList) {
        if (toConvertList == null) return null;
        List<Country> resultList = new ArrayList<>();
        for (GDAOCountry gdaoCountry : toConvertList) {
            if (gdaoCountry != null) {
                resultList.add(new Country(gdaoCountry));
            }
        }

        return resultList;
    }

    @Nullable
    public static Country getById(DaoSession session, long countryId) {
        GDAOCountry country = session.getGDAOCountryDao().loadByRowId(countryId);
        return country != null ? new Country(country) : null;
    }

    @Nullable
    public static Country getByCountryCode(DaoSession session, String countryCode) {
        // LIKE takes the code as given, so wildcard characters in the argument act as patterns;
        // unique() expects at most one matching row.
        GDAOCountry country = session.getGDAOCountryDao().queryBuilder()
                .where(GDAOCountryDao.Properties.Code.like(countryCode))
                .unique();
        return country != null ? new Country(country) : null;
    }

    /**
     * Takes the country of the nearest city, so a user near a border can get the neighbouring
     * country.
     */
    public static Country getClosestCountry(DaoSession session, @Nullable UserLocation userLocation) {
        if (userLocation != null) {
            City city = City.getClosest(session, userLocation);

            return city != null ? city.getCountryObject() : null;
        }

        return null;
    }

    /**
     * Only countries flagged for display, sorted by name.
     */
    public static List<Country> getAll(DaoSession session) {
        return convertList(session.getGDAOCountryDao().queryBuilder()
                .where(GDAOCountryDao.Properties.Show_in_list.eq(true))
                .orderAsc(GDAOCountryDao.Properties.Name)
                .list());
    }
}
