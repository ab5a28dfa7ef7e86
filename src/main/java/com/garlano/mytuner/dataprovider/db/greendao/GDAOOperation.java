/*
 * Holds one row of the operation table: an id key plus two strings, type and data, whose contents
 * this class neither interprets nor checks. Every field is a reference type, so a NULL column maps
 * to null.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "operation".
 */
public class GDAOOperation {

    private Long id;
    private String type;
    private String data;

    public GDAOOperation() {
    }

    public GDAOOperation(Long id, String type, String data) {
        this.id = id;
        this.type = type;
        this.data = data;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
