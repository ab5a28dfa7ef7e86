/*
 * Holds one key/value pair of the settings table as two strings; the key string itself is the
 * primary key, so GDAOSettingsDao never assigns one.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "settings".
 */
public class GDAOSettings {

    private String key;
    private String value;

    public GDAOSettings() {
    }

    public GDAOSettings(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
