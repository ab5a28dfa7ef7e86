/*
 * Names the playback states of the media service as int constants checked by the State annotation.
 * It pairs one state with a playback position in a snapshot that offers only getters.
 * toStateString turns a state back into its constant's name.
 */
package com.garlano.ituner.media.service2;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MediaServicePlayerState {

    /**
     * State is retained only in source, so it just lets lint check that ints passed in or returned
     * are one of these six constants; it adds nothing at runtime.
     */
    @IntDef({
            STATE_IDLE,
            STATE_CONNECTING,
            STATE_PLAYING,
            STATE_PAUSED,
            STATE_STOPPED,
            STATE_ERROR
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_STOPPED = 4;

    private long currentPosition;
    @State private int state;

    public MediaServicePlayerState(@State int state, long currentPosition) {
        this.state = state;
        this.currentPosition = currentPosition;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    public
    @State
    int getState() {
        return state;
    }

    /**
     * Any int outside the six constants, for example 5, falls out of the switch and gets the
     * default string.
     */
    public static String toStateString(@State final int state) {
        switch (state) {
            case STATE_CONNECTING:
                return "STATE_CONNECTING";
            case STATE_ERROR:
                return "STATE_ERROR";
            case STATE_IDLE:
                return "STATE_IDLE";
            case STATE_PAUSED:
                return "STATE_PAUSED";
            case STATE_PLAYING:
                return "STATE_PLAYING";
            case STATE_STOPPED:
                return "STATE_STOPPED";
        }
        return "DEFAULT (uknown)";
    }
}
