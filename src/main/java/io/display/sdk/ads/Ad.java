package io.display.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.display.sdk.DioActivity;
import io.display.sdk.exceptions.AdViewException;
import io.display.sdk.listeners.AdEventListener;

import org.json.JSONObject;

/**
 * One ad as the server sent it: its "data" object and the offering it advertises.
 */
public abstract class Ad {
    public String id;
    public JSONObject data;
    public JSONObject offering;
    public String placementId;
    public String requestId;
    public String format;
    public boolean isBanner;
    public boolean isInterstitial;
    public boolean loaded;
    public boolean impressed;
    public boolean beenRendered;
    public AdEventListener eventListener;

    public Ad(String id, JSONObject data, JSONObject offering) {
        this.id = id;
        this.data = data;
        this.offering = offering != null ? offering : new JSONObject();
    }

    public abstract void createAdView(Context context) throws AdViewException;

    public String getPlacementId() {
        return placementId;
    }

    public void setEventListener(AdEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public boolean hasBeenRendered() {
        return beenRendered;
    }

    /**
     * Opens the SDK's ad activity, which renders this ad full screen; banners are shown through
     * their container instead.
     */
    public void showAd(Context context) {
        Intent intent = new Intent(context, DioActivity.class);
        intent.putExtra("cmd", "renderAdComponents");
        intent.putExtra("placementId", placementId);
        intent.putExtra("requestId", requestId);
        if (!(context instanceof Activity)) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
