package io.display.adapters.admob;

import android.util.Log;

import io.display.sdk.Controller;
import io.display.sdk.ads.Ad;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state of the AdMob custom-event adapters. The server parameter set in AdMob is a JSON
 * object: {"appId": "...", "placementId": "..."}.
 */
public class DioAdapterBase {
    public String appId;
    public String placementId;
    public Controller controller;
    public Ad currentAd;

    public void parseServerParameter(String serverParameter) {
        try {
            JSONObject params = new JSONObject(serverParameter);
            appId = params.optString("appId");
            placementId = params.optString("placementId");
        } catch (JSONException | NullPointerException e) {
            Log.e("dio.adapters", "Invalid server parameter: " + serverParameter);
        }
    }
}
