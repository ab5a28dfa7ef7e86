/*
 * Wraps a greenDAO city row as a navigation item, exposing its fields, a display name that may add
 * the state, and its country as a Country object. getClosest finds the one city nearest a user
 * location with a single ordered query, and Country and Radio use it to pick a country or state
 * from the user's position.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import androidx.annotation.Nullable;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState;

import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

public class City implements NavigationEntityItem {
    private final GDAOCity mDbCity;

    private City(GDAOCity mDbCity) {
        this.mDbCity = mDbCity;
    }

    public long getId() {
        return mDbCity.getId();
    }

    public String getName() {
        return mDbCity.getName();
    }

    public float getLatitude() {
        return mDbCity.getLatitude();
    }

    public float getLongitude() {
        return mDbCity.getLongitude();
    }

    public long getState() {
        return mDbCity.getState();
    }

    public long getCountry() {
        return mDbCity.getCountry();
    }

    public Country getCountryObject() {
        GDAOCountry dbCountry = mDbCity.getCountryObject();
        return dbCountry != null ? new Country(dbCountry) : null;
    }

    /**
     * Appends the state name only when the city's country uses states and the state row exists, so
     * a city in a country without states yields just its name.
     */
    public String getFullName() {
        GDAOCountry country = mDbCity != null ? mDbCity.getCountryObject() : null;
        if (country == null || !country.getUse_states()) {
            return getName();
        } else {
            GDAOState standardizedState = mDbCity.getStateObject();
            return getName() + (standardizedState != null ? ", " + standardizedState.getName() : "");
        }
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    /**
     * Returns null when there is no location or no city row. Rows are ranked by squared latitude
     * gap plus squared longitude gap times cos² of the user's latitude, so at latitude 60 (cos²
     * 0.25) a 2° longitude gap weighs the same as a 1° latitude gap.
     */
    public static City getClosest(DaoSession session, @Nullable UserLocation userLocation) {
        if (userLocation == null) return null;

        // Longitude distance is scaled by cos²(latitude) to approximate the real distance
        QueryBuilder<GDAOCity> qb = session.getGDAOCityDao().queryBuilder();
        // Locale.US keeps a decimal point in the formatted numbers, so the SQL parses them as
        // numbers.
        qb.orderRaw(String.format(Locale.US, "" +
                "(ABS(%1$f-T.latitude) * ABS(%1$f-T.latitude)) + " +
                "(ABS(%2$f-T.longitude) * ABS(%2$f-T.longitude)) * %3$f " +
                "ASC", userLocation.getLatitude(), userLocation.getLongitude(),
                Math.pow(Math.cos(Math.toRadians(userLocation.getLatitude())), 2)));
        qb.limit(1);

        GDAOCity city = qb.unique();
        return city != null ? new City(city) : null;
    }
}
