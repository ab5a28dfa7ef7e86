// Stand-in for the Open Measurement SDK: the impression event of a started session.
package com.iab.omid.library.displayio.adsession;

public final class AdEvents {
    private final AdSession session;

    private AdEvents(AdSession session) {
        this.session = session;
    }

    public static AdEvents createAdEvents(AdSession session) {
        if (session == null) throw new IllegalArgumentException("Session is required");
        return new AdEvents(session);
    }

    public void impressionOccurred() {
        if (!session.started || session.finished) throw new IllegalStateException("Session is not running");
        session.impressions++;
    }
}
