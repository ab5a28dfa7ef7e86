/*
 * Holds one row of the state table, a name with a country value. GDAOStateDao builds it from
 * cursor rows and reads its getters when binding statements, and a null id lets SQLite assign the
 * key on insert.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "state".
 */
public class GDAOState {

    private Long id;
    private String name;
    private Long country;

    public GDAOState() {
    }

    public GDAOState(Long id, String name, Long country) {
        this.id = id;
        this.name = name;
        this.country = country;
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
}
