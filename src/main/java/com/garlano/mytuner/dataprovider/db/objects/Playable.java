/*
 * Base for items the player plays. Subclasses give the stream list and say whether seeking works,
 * while this class keeps the start and play times of the current attempt.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import java.util.Date;
import java.util.List;

/**
 * A selectable item the player can play from its stream URLs. The start and play dates feed the
 * playback statistics.
 */
public abstract class Playable implements UserSelectable {
    /**
     * Both are null until the first start; playDate stays null between a start and the following
     * setPlayDateToNow.
     */
    private Date startDate;
    private Date playDate;

    public abstract List<StreamWrapper> getUrls();

    public abstract boolean isSeekable();

    public Date getStartDate() {
        return startDate;
    }

    public Date getPlayDate() {
        return playDate;
    }

    /** A new start clears the play date of the previous one. */
    public void setStartDateToNow() {
        startDate = new Date();
        playDate = null;
    }

    public void setPlayDateToNow() {
        playDate = new Date();
    }
}
