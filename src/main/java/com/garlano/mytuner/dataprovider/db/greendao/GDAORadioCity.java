/*
 * Holds one row of radios_cities, linking a radio id to a city id with a frequency string, and
 * resolves the city id to a GDAOCity on demand. The city object is cached together with the key it
 * was loaded for, so changing the city field through setCity makes the next getCityObject load
 * again. Resolving needs the DaoSession that GDAORadioCityDao attaches; a detached instance throws
 * DaoException.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "radios_cities".
 */
public class GDAORadioCity {

    private Long id;
    private Long radio;
    private Long city;
    private String frequency;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GDAORadioCityDao myDao;

    /**
     * Cache for getCityObject, valid only while cityObject__resolvedKey equals city.
     */
    private GDAOCity cityObject;
    private transient Long cityObject__resolvedKey;

    public GDAORadioCity() {
    }

    public GDAORadioCity(Long id, Long radio, Long city, String frequency) {
        this.id = id;
        this.radio = radio;
        this.city = city;
        this.frequency = frequency;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGDAORadioCityDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public Long getCity() {
        return city;
    }

    public void setCity(Long city) {
        this.city = city;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOCity getCityObject() {
        Long __key = this.city;
        // Reloads when nothing has been resolved yet or when city has changed since the last load,
        // for example from 5 to 9.
        if (cityObject__resolvedKey == null || !cityObject__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOCityDao targetDao = daoSession.getGDAOCityDao();
            // May be null when no city row has this id; GDAORadio.getFrequencyDescription skips
            // such rows.
            GDAOCity cityObjectNew = targetDao.load(__key);
            synchronized (this) {
                cityObject = cityObjectNew;
                cityObject__resolvedKey = __key;
            }
        }
        return cityObject;
    }
}
