/*
 * Holds one row of the city table and, once a session is attached, lazily loads the country and
 * state rows that its two key fields point to. GDAOCityDao calls __setDaoSession on every city it
 * attaches. Each object getter compares the current key with the key it last resolved, and reloads
 * through the session only when the two differ. The result is cached in a pair of fields.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "city".
 */
public class GDAOCity {

    private Long id;
    private String name;
    private Float latitude;
    private Float longitude;
    /**
     * state and country hold row ids in the state and country tables; the table declares no
     * foreign key, so nothing checks that a matching row exists.
     */
    private Long state;
    private Long country;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GDAOCityDao myDao;

    private GDAOCountry countryObject;
    /**
     * Holds the key that the cached countryObject was loaded for; null means nothing has been
     * resolved yet.
     */
    private transient Long countryObject__resolvedKey;

    private GDAOState stateObject;
    private transient Long stateObject__resolvedKey;

    public GDAOCity() {
    }

    public GDAOCity(Long id, String name, Float latitude, Float longitude, Long state, Long country) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.state = state;
        this.country = country;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the city, clearing both the session and its DAO.
        myDao = daoSession != null ? daoSession.getGDAOCityDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    public Long getState() {
        return state;
    }

    public void setState(Long state) {
        this.state = state;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOCountry getCountryObject() {
        Long __key = this.country;
        // For example, with country 3 already resolved, setCountry(4) makes the next call reload
        // for 4. With a null country, the resolved key stays null, so the lookup runs again on
        // every call.
        if (countryObject__resolvedKey == null || !countryObject__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOCountryDao targetDao = daoSession.getGDAOCountryDao();
            GDAOCountry countryObjectNew = targetDao.load(__key);
            // The load runs outside the lock, so two threads may both load; the lock only makes
            // each thread write the object and its key as one step.
            synchronized (this) {
                countryObject = countryObjectNew;
                countryObject__resolvedKey = __key;
            }
        }
        return countryObject;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOState getStateObject() {
        Long __key = this.state;
        if (stateObject__resolvedKey == null || !stateObject__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOStateDao targetDao = daoSession.getGDAOStateDao();
            // Uses the same key-compare caching as getCountryObject, keyed on state.
            GDAOState stateObjectNew = targetDao.load(__key);
            synchronized (this) {
                stateObject = stateObjectNew;
                stateObject__resolvedKey = __key;
            }
        }
        return stateObject;
    }
}
