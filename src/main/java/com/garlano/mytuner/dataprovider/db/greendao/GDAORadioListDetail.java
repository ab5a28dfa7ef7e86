/*
 * Holds one row of radio_list_detail, tying a radio value to a radio_list value with a rank;
 * GDAORadioListDetailDao creates it from cursor rows and reads its getters when binding
 * statements.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "radio_list_detail".
 */
public class GDAORadioListDetail {

    /**
     * Null on a new object so that SQLite assigns the key on insert; the DAO then sets it from the
     * new rowid.
     */
    private Long id;
    private Long radio_list;
    private Long radio;
    private Long rank;

    public GDAORadioListDetail() {
    }

    public GDAORadioListDetail(Long id, Long radio_list, Long radio, Long rank) {
        this.id = id;
        this.radio_list = radio_list;
        this.radio = radio;
        this.rank = rank;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getRadio_list() {
        return radio_list;
    }

    public void setRadio_list(Long radio_list) {
        this.radio_list = radio_list;
    }

    public Long getRadio() {
        return radio;
    }

    public void setRadio(Long radio) {
        this.radio = radio;
    }

    public Long getRank() {
        return rank;
    }

    public void setRank(Long rank) {
        this.rank = rank;
    }
}
