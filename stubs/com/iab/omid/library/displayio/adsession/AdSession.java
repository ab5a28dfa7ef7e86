// Stand-in for the Open Measurement SDK: an ad session keeps its state (registered view, started, finished).
package com.iab.omid.library.displayio.adsession;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class AdSession {
    public final AdSessionConfiguration configuration;
    public final AdSessionContext context;
    public View adView;
    public final List<View> obstructions = new ArrayList<>();
    public boolean started;
    public boolean finished;
    public int impressions;

    private AdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        this.configuration = configuration;
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (configuration == null || context == null) throw new IllegalArgumentException("Configuration and context are required");
        return new AdSession(configuration, context);
    }

    public void registerAdView(View view) {
        adView = view;
    }

    public void addFriendlyObstruction(View view) {
        obstructions.add(view);
    }

    public void start() {
        started = true;
    }

    public void finish() {
        finished = true;
    }
}
