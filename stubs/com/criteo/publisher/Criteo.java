// Stand-in for the Criteo publisher SDK (not served): initialization with the publisher id.
package com.criteo.publisher;

import android.app.Application;

public final class Criteo {
    private static Criteo instance;
    private final String publisherId;

    private Criteo(String publisherId) { this.publisherId = publisherId; }

    public static synchronized Criteo getInstance() {
        if (instance == null) throw new IllegalStateException("You must initialize the SDK before calling Criteo.getInstance()");
        return instance;
    }

    public String getPublisherId() { return publisherId; }

    public static class Builder {
        private final String publisherId;

        /**
         * application is ignored here, though the Criteo SDK sets itself up with it.
         */
        public Builder(Application application, String criteoPublisherId) { publisherId = criteoPublisherId; }

        public Criteo init() {
            synchronized (Criteo.class) {
                instance = new Criteo(publisherId);
                return instance;
            }
        }
    }
}
