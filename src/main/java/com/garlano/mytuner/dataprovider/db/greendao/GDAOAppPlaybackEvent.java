/*
 * Row object for the "app_playback_event" table, describing one playback attempt of a radio
 * stream: whether it succeeded, its start, play and end times, whether metadata arrived, any error
 * details and its source. All fields are nullable boxed types or strings with plain getters and
 * setters, so a row can be filled in step by step.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "app_playback_event".
 */
public class GDAOAppPlaybackEvent {

    /**
     * Row key; it stays null until a value is assigned.
     */
    private Long id;
    private Long radio;
    private Long stream;
    /**
     * A boxed Boolean, so besides true and false it can be null; unboxing a null result from
     * getSuccess or getMetadata into a boolean throws.
     */
    private Boolean success;
    /**
     * The three times are kept as strings, and no format is checked here.
     */
    private String start_date;
    private String play_date;
    private String end_date;
    private Boolean metadata;
    /**
     * Error code, domain and description are separate nullable strings, all null unless they are
     * set.
     */
    private String error_code;
    private String error_domain;
    private String error_description;
    private String source;

    /**
     * Leaves every field null.
     */
    public GDAOAppPlaybackEvent() {
    }

    /**
     * Sets every column at once, with the arguments in field order.
     */
    public GDAOAppPlaybackEvent(Long id, Long radio, Long stream, Boolean success, String start_date, String play_date, String end_date, Boolean metadata, String error_code, String error_domain, String error_description, String source) {
        this.id = id;
        this.radio = radio;
        this.stream = stream;
        this.success = success;
        this.start_date = start_date;
        this.play_date = play_date;
        this.end_date = end_date;
        this.metadata = metadata;
        this.error_code = error_code;
        this.error_domain = error_domain;
        this.error_description = error_description;
        this.source = source;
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

    public Long getStream() {
        return stream;
    }

    public void setStream(Long stream) {
        this.stream = stream;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getStart_date() {
        return start_date;
    }

    public void setStart_date(String start_date) {
        this.start_date = start_date;
    }

    public String getPlay_date() {
        return play_date;
    }

    public void setPlay_date(String play_date) {
        this.play_date = play_date;
    }

    public String getEnd_date() {
        return end_date;
    }

    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }

    public Boolean getMetadata() {
        return metadata;
    }

    public void setMetadata(Boolean metadata) {
        this.metadata = metadata;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }

    public String getError_domain() {
        return error_domain;
    }

    public void setError_domain(String error_domain) {
        this.error_domain = error_domain;
    }

    public String getError_description() {
        return error_description;
    }

    public void setError_description(String error_description) {
        this.error_description = error_description;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
