/*
 * Holds one row of the radio table plus two lazily loaded lists: the GDAOStream rows and the
 * GDAORadioCity rows that point at this id. GDAORadioDao attaches loaded instances to a DaoSession
 * through __setDaoSession. The list getters then query through that session once and cache the
 * result until the matching reset call clears it. getFrequencyDescription builds on the city list,
 * following each GDAORadioCity to its GDAOCity to pick the city closest to a UserLocation and
 * format its name and frequency. An instance built with new and never attached has no session, so
 * these getters throw DaoException.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;

import org.greenrobot.greendao.DaoException;

import com.garlano.mytuner.dataprovider.db.objects.UserLocation;

/**
 * Entity mapped to table "radio".
 */
public class GDAORadio {

    /**
     * Null until inserted; it is also the value the relation queries filter on, so the lists only
     * find rows once it is set.
     */
    private Long id;
    private String name;
    private Long country;
    private Long ord;
    private String image_url;
    /**
     * The three Boolean flags are nullable; GDAORadioDao stores them as INTEGER 1, 0 or NULL.
     */
    private Boolean hidden;
    private Boolean has_metadata;
    private Boolean ignore_metadata;
    private String geolocation_codes;
    private String regional_slug;
    private String status;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GDAORadioDao myDao;

    /**
     * Cached result of the stream relation; null means not loaded yet or cleared by
     * resetGDAOStreamList.
     */
    private List<GDAOStream> gDAOStreamList;

    private List<GDAORadioCity> gDAORadioCityList;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public GDAORadio() {
    }

    public GDAORadio(Long id, String name, Long country, Long ord, String image_url, Boolean hidden, Boolean has_metadata, Boolean ignore_metadata, String geolocation_codes, String regional_slug, String status) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.ord = ord;
        this.image_url = image_url;
        this.hidden = hidden;
        this.has_metadata = has_metadata;
        this.ignore_metadata = ignore_metadata;
        this.geolocation_codes = geolocation_codes;
        this.regional_slug = regional_slug;
        this.status = status;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the instance and also clears myDao, so the two fields never point
        // at different sessions.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGDAORadioDao() : null;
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

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Long getOrd() {
        return ord;
    }

    public void setOrd(Long ord) {
        this.ord = ord;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHas_metadata() {
        return has_metadata;
    }

    public void setHas_metadata(Boolean has_metadata) {
        this.has_metadata = has_metadata;
    }

    public Boolean getIgnore_metadata() {
        return ignore_metadata;
    }

    public void setIgnore_metadata(Boolean ignore_metadata) {
        this.ignore_metadata = ignore_metadata;
    }

    public String getGeolocation_codes() {
        return geolocation_codes;
    }

    public void setGeolocation_codes(String geolocation_codes) {
        this.geolocation_codes = geolocation_codes;
    }

    public String getRegional_slug() {
        return regional_slug;
    }

    public void setRegional_slug(String regional_slug) {
        this.regional_slug = regional_slug;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GDAOStream> getGDAOStreamList() {
        // Once the list is cached it is returned without taking the lock.
        if (gDAOStreamList == null) {
            // Copied to a local so that a concurrent __setDaoSession cannot swap it between the
            // null check and the query.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOStreamDao targetDao = daoSession.getGDAOStreamDao();
            // Runs outside the lock, so two threads may both query on first access.
            List<GDAOStream> gDAOStreamListNew = targetDao._queryGDAORadio_GDAOStreamList(id);
            // Only the first result is stored; a thread that loses the race returns the list the
            // winner cached, so all callers share one instance.
            synchronized (this) {
                if (gDAOStreamList == null) {
                    gDAOStreamList = gDAOStreamListNew;
                }
            }
        }
        return gDAOStreamList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGDAOStreamList() {
        // After this, the next getGDAOStreamList call queries the stream table again and sees rows
        // added or changed since.
        gDAOStreamList = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GDAORadioCity> getGDAORadioCityList() {
        // Uses the same lazy, double-checked load as getGDAOStreamList, but selects radios_cities
        // rows whose radio column equals this id.
        if (gDAORadioCityList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAORadioCityDao targetDao = daoSession.getGDAORadioCityDao();
            List<GDAORadioCity> gDAORadioCityListNew = targetDao._queryGDAORadio_GDAORadioCityList(id);
            synchronized (this) {
                if (gDAORadioCityList == null) {
                    gDAORadioCityList = gDAORadioCityListNew;
                }
            }
        }
        return gDAORadioCityList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGDAORadioCityList() {
        gDAORadioCityList = null;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * "City - frequency" (or just the city name) for the radio's city nearest to the location; the
     * first city when no location is given, "" when the radio has no city.
     */
    public String getFrequencyDescription(UserLocation userLocation) {
        // nearest and nearestCity are always set together, so nearestCity is non-null whenever
        // nearest is.
        GDAORadioCity nearest = null;
        GDAOCity nearestCity = null;
        double nearestDistance = Double.MAX_VALUE;
        // Throws DaoException when this radio is detached; getCityObject on each element does
        // likewise.
        for (GDAORadioCity radioCity : getGDAORadioCityList()) {
            GDAOCity city = radioCity.getCityObject();
            // Skips rows whose city id yields no GDAOCity, so a list in which none resolve returns
            // "".
            if (city == null) continue;
            double distance = 0;
            if (userLocation != null) {
                double dLat = userLocation.getLatitude() - city.getLatitude();
                double dLong = userLocation.getLongitude() - city.getLongitude();
                // Squared planar distance in degrees, with the longitude difference scaled by cos²
                // of the user's latitude. Only comparisons use it, so no square root is taken. At
                // latitude 60 cos² is 0.25, so a city 2° east (4 × 0.25 = 1) ties one 1° north
                // (1), and the strict < below keeps whichever came first.
                distance = dLat * dLat + dLong * dLong * Math.pow(Math.cos(Math.toRadians(userLocation.getLatitude())), 2);
            }
            if (nearest == null || distance < nearestDistance) {
                nearest = radioCity;
                nearestCity = city;
                nearestDistance = distance;
            }
            // Without a location every distance is 0, so the first city that resolves wins and the
            // scan stops there.
            if (userLocation == null) break;
        }
        if (nearest == null) return "";
        // For a city named Porto with frequency 98.1 the result is "Porto - 98.1"; a null or empty
        // frequency gives just "Porto".
        String frequency = nearest.getFrequency();
        return frequency != null && !frequency.isEmpty()
                ? nearestCity.getName() + " - " + frequency
                : nearestCity.getName();
    }
    // KEEP METHODS END
}
