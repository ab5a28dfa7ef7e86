/*
 * Holds one row of the app_volume_change_event table as a mutable bean: an id key, a start date
 * kept as a string, and the volume before and after a change. GDAOAppVolumeChangeEventDao fills it
 * from cursors and reads it back when binding statements. Every field is a boxed type, so a SQL
 * NULL comes back as Java null.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "app_volume_change_event".
 */
public class GDAOAppVolumeChangeEvent {

    /**
     * Null until the row is inserted; the DAO then writes the row id that SQLite assigned back
     * into this field.
     */
    private Long id;
    private String start_date;
    private Float start_volume;
    private Float end_volume;

    public GDAOAppVolumeChangeEvent() {
    }

    public GDAOAppVolumeChangeEvent(Long id, String start_date, Float start_volume, Float end_volume) {
        this.id = id;
        this.start_date = start_date;
        this.start_volume = start_volume;
        this.end_volume = end_volume;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public Float getStart_volume() {
        return start_volume;
    }

    public void setStart_volume(Float start_volume) {
        this.start_volume = start_volume;
    }

    public Float getEnd_volume() {
        return end_volume;
    }

    public void setEnd_volume(Float end_volume) {
        this.end_volume = end_volume;
    }
}
