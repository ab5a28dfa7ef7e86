/*
 * Holds one row of the genre table, an id and a name, mapped by GDAOGenreDao; id stays null until
 * an insert writes back the assigned row id.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "genre".
 */
public class GDAOGenre {

    private Long id;
    private String name;

    public GDAOGenre() {
    }

    public GDAOGenre(Long id, String name) {
        this.id = id;
        this.name = name;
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
}
