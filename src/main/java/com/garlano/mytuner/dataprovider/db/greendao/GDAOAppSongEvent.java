/*
 * Holds one app_song_event row for GDAOAppSongEventDao as nullable fields, so NULL columns stay
 * null instead of being defaulted. metadata is text here, unlike the Boolean of the same name on
 * the playback event.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "app_song_event".
 */
public class GDAOAppSongEvent {

    /**
     * Null until inserted; the DAO then sets it from the SQLite row id.
     */
    private Long id;
    private Long radio;
    private Long song;
    private String metadata;
    private String start_date;
    private String end_date;
    /**
     * The DAO stores this as INTEGER 0 or 1. Null means the column was left NULL, which is
     * different from false.
     */
    private Boolean was_zapping;
    private Boolean increased_volume;

    public GDAOAppSongEvent() {
    }

    /**
     * Parameter order equals the column order GDAOAppSongEventDao.readEntity reads from the
     * cursor, so reordering parameters would put values into the wrong fields.
     */
    public GDAOAppSongEvent(Long id, Long radio, Long song, String metadata, String start_date, String end_date, Boolean was_zapping, Boolean increased_volume) {
        this.id = id;
        this.radio = radio;
        this.song = song;
        this.metadata = metadata;
        this.start_date = start_date;
        this.end_date = end_date;
        this.was_zapping = was_zapping;
        this.increased_volume = increased_volume;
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

    public Long getSong() {
        return song;
    }

    public void setSong(Long song) {
        this.song = song;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Boolean getWas_zapping() {
        return was_zapping;
    }

    public void setWas_zapping(Boolean was_zapping) {
        this.was_zapping = was_zapping;
    }

    public Boolean getIncreased_volume() {
        return increased_volume;
    }

    public void setIncreased_volume(Boolean increased_volume) {
        this.increased_volume = increased_volume;
    }
}
