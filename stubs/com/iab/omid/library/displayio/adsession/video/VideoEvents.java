// Stand-in for the Open Measurement SDK: video events of a session; each one is recorded by name.
package com.iab.omid.library.displayio.adsession.video;

import java.util.ArrayList;
import java.util.List;

public final class VideoEvents {
    public final List<String> events = new ArrayList<>();

    /**
     * Duration and volume are dropped; the SDK validates and reports them.
     */
    public void start(float duration, float volume) { events.add("start"); }
    public void firstQuartile() { events.add("firstQuartile"); }
    public void midpoint() { events.add("midpoint"); }
    public void thirdQuartile() { events.add("thirdQuartile"); }
    public void complete() { events.add("complete"); }
    public void pause() { events.add("pause"); }
    public void resume() { events.add("resume"); }
    public void skipped() { events.add("skipped"); }
    public void volumeChange(float volume) { events.add("volumeChange"); }
}
