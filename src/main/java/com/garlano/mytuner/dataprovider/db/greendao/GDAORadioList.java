/*
 * Holds one row of the radio_list table, a named entry with an ord value; GDAORadioListDao creates
 * it from cursor rows and reads its fields when binding statements. A null id lets the database
 * assign the key on insert.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "radio_list".
 */
public class GDAORadioList {

    private Long id;
    private String name;
    private Long ord;

    public GDAORadioList() {
    }

    public GDAORadioList(Long id, String name, Long ord) {
        this.id = id;
        this.name = name;
        this.ord = ord;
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

    public Long getOrd() {
        return ord;
    }

    public void setOrd(Long ord) {
        this.ord = ord;
    }
}
