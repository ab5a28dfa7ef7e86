/*
 * Holds one row of the radios_genres table, pairing a radio value with a genre value;
 * GDAORadioGenreDao builds it from cursor rows and reads its getters when binding insert and
 * update statements.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "radios_genres".
 */
public class GDAORadioGenre {

    private Long id;
    private Long radio;
    private Long genre;

    public GDAORadioGenre() {
    }

    public GDAORadioGenre(Long id, Long radio, Long genre) {
        this.id = id;
        this.radio = radio;
        this.genre = genre;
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

    public Long getGenre() {
        return genre;
    }

    public void setGenre(Long genre) {
        this.genre = genre;
    }
}
