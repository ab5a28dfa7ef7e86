/*
 * Holds one app_podcast_event row as plain fields, which GDAOAppPodcastEventDao reads and writes.
 * Every field is a nullable wrapper, so a NULL column stays null here instead of becoming 0 or
 * false.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

/**
 * Entity mapped to table "app_podcast_event".
 */
public class GDAOAppPodcastEvent {

    /**
     * Null until the row is inserted, when the DAO sets it from the row id; a non-null value is
     * what the DAO treats as having a key.
     */
    private Long id;
    private Long podcast;
    private Long episode;
    private Long time_played;
    private String start_date;
    private String play_date;
    private Boolean success;

    public GDAOAppPodcastEvent() {
    }

    /**
     * Argument order matches the table's column order, which GDAOAppPodcastEventDao.readEntity
     * relies on when it builds the object from a cursor.
     */
    public GDAOAppPodcastEvent(Long id, Long podcast, Long episode, Long time_played, String start_date, String play_date, Boolean success) {
        this.id = id;
        this.podcast = podcast;
        this.episode = episode;
        this.time_played = time_played;
        this.start_date = start_date;
        this.play_date = play_date;
        this.success = success;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPodcast() {
        return podcast;
    }

    public void setPodcast(Long podcast) {
        this.podcast = podcast;
    }

    public Long getEpisode() {
        return episode;
    }

    public void setEpisode(Long episode) {
        this.episode = episode;
    }

    public Long getTime_played() {
        return time_played;
    }

    public void setTime_played(Long time_played) {
        this.time_played = time_played;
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

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
